package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia Sound API, which no registry serves. There is no speaker here: it
 * keeps the tune, the gain and whether it plays, and makes no sound.
 */
public class Sound {
    public byte[] data;
    public int gain, loops;
    public boolean playing;

    public Sound(int freq, long duration) {
    }

    public void init(byte[] data, int type) {
        this.data = data;
        playing = false;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    /**
     * 0 repeats the tune endlessly.
     */
    public void play(int loops) {
        this.loops = loops;
        playing = data != null;
    }

    public void stop() {
        playing = false;
    }
}

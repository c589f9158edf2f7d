import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The drawing pad and its pen during a round. The pad lies below the strip of the round's clock.
 */
public final class Opponent implements Constants, Theme {
    /**
     * The arrows frame of the direction being moved in (0 up, 1 right, 2 down, 3 left), -1 for none.
     */
    public static int selected = -1;

    public boolean ready, thinking, started, penDown, hurried;
    /**
     * team is the drawing team's index in PictoCanvas.candidates, colour an index of palette and
     * width one of oddSteps.
     */
    public int team, delay, x, y, colour = 7, width, top;
    public Image pad;

    public Opponent() {
        top = GameScreen.fontSmall.lineHeight + 2;
        pad = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight - top);
    }

    /**
     * The pictogram's word in the chosen language, or null when it has none. The .pic file holds
     * the mask of its languages and then one word per set bit, lowest bit first.
     */
    public String describe(int pic, boolean upper) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + pic + ".pic"));
            int mask = in.readByte();
            String word = null;
            for (int l = 0; l <= PictoCanvas.language; l++)
                word = (mask & (1 << l)) != 0 ? in.readUTF() : null;
            in.close();
            if (word != null && upper) {
                char[] c = word.toCharArray();
                for (int i = 0; i < c.length; i++)
                    c[i] = PictoCanvas.toUpper(c[i]);
                word = new String(c);
            }
            return word;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The time into the round at which the hurry-up notice comes.
     */
    public void setDelay(int ms) {
        delay = ms;
    }

    public void startNewRound() {
        thinking = false;
        started = penDown = hurried = false;
        Graphics g = pad.getGraphics();
        g.setColor(PAD);
        g.fillRect(0, 0, pad.getWidth(), pad.getHeight());
        x = pad.getWidth() >> 1;
        y = pad.getHeight() >> 1;
        PictoCanvas.startNewRound();
        PictoCanvas.showTitle(((ScoreEntry) PictoCanvas.candidates.elementAt(team)).name);
    }

    /**
     * 1-4, 6-9 and the arrows move the pen by 4 pixels, drawing while it is down; 5 or FIRE lifts
     * or lowers it, * takes the next colour and # the next width.
     */
    public void handleKey(int k) {
        if (!PictoCanvas.idle)
            return;
        int dx = 0, dy = 0;
        switch (k) {
        case Canvas.KEY_NUM1: dx = -1; dy = -1; break;
        case Canvas.KEY_NUM2: case Canvas.UP: dy = -1; break;
        case Canvas.KEY_NUM3: dx = 1; dy = -1; break;
        case Canvas.KEY_NUM4: case Canvas.LEFT: dx = -1; break;
        case Canvas.KEY_NUM6: case Canvas.RIGHT: dx = 1; break;
        case Canvas.KEY_NUM7: dx = -1; dy = 1; break;
        case Canvas.KEY_NUM8: case Canvas.DOWN: dy = 1; break;
        case Canvas.KEY_NUM9: dx = 1; dy = 1; break;
        case Canvas.KEY_NUM5: case Canvas.FIRE: penDown = !penDown; break;
        case Canvas.KEY_STAR: colour = (colour + 1) % palette.length; break;
        case Canvas.KEY_POUND: width = (width + 1) % oddSteps.length; break;
        default: return;
        }
        // The word stays on show until the first key of the pad
        started = true;
        if (dx != 0 || dy != 0)
            selected = dx > 0 ? 1 : dx < 0 ? 3 : dy < 0 ? 0 : 2;
        for (int i = 0; i < 4 && (dx != 0 || dy != 0); i++) {
            x = Math.max(0, Math.min(pad.getWidth() - 1, x + dx));
            y = Math.max(0, Math.min(pad.getHeight() - 1, y + dy));
            if (penDown)
                dot();
        }
        if (penDown) {
            dot();
            if (!(PictoCanvas.playing && PictoCanvas.currentSound.equals("scratch")))
                PictoCanvas.playSound("scratch", false);
        }
    }

    private void dot() {
        int w = oddSteps[width];
        Graphics g = pad.getGraphics();
        g.setColor(palette[colour]);
        g.fillRect(x - (w >> 1), y - (w >> 1), w, w);
    }

    /**
     * The pad, the pen in its colour and width with the cursor above it, the arrow of the
     * direction moved in and, until the first key, the banner.
     */
    public void paint(Graphics g) {
        int w = oddSteps[width];
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.drawImage(pad, 0, top, Graphics.LEFT | Graphics.TOP);
        g.setColor(palette[colour]);
        g.drawRect(x - (w >> 1) - 1, top + y - (w >> 1) - 1, w + 1, w + 1);
        Sprite s = (Sprite) PictoCanvas.imageCache.get("toolsCurs");
        s.draw(g, x + 2, top + y - s.offsetY - 2, penDown ? 1 : 0);
        if (selected >= 0) {
            s = (Sprite) PictoCanvas.imageCache.get("arrows");
            s.draw(g, x - (s.width >> 1) + (selected == 1 ? 10 : selected == 3 ? -10 : 0),
                    top + y - (s.offsetY >> 1) + (selected == 2 ? 10 : selected == 0 ? -10 : 0), selected);
        }
        if (!started)
            PictoCanvas.scene.banner.paint(g);
    }
}

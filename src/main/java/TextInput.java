import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/*
    text input code
    - can handle T9, Multitap or numeric input
*/

public final class TextInput implements Constants, Theme {
    /**
     * keyIndex is a row of PictoCanvas.keyTable and is -1 when no key is pending. charIndex is the
     * column within that row.
     */
    public int maxLength, fieldX, fieldWidth, fieldY, keyIndex, charIndex, textWidth, mode;
    public boolean firstPress, newKey, dirty, enabled, blinking, cursorVisible, needsLayout;
    /**
     * -1 means no character is pending. Otherwise it is the time in ms when the pending character
     * commits automatically.
     */
    public long commitTime = -1, blinkTime;

    public String text = "";

    public TextInput(int tone, int maxLength, int mode) {
        this.maxLength = maxLength;
        needsLayout = firstPress = dirty = true;
        this.mode = mode;
        enabled = blinking = true;
        newKey = true;
    }

    public final void handleKey(int rawCode) {
        if (!enabled)
            return;
        
        int lastKeyIndex = keyIndex;
        cursorVisible = true;
        blinkTime = System.currentTimeMillis() + 500;

        if (mapKey(rawCode)) {
            // The first mapped key replaces any preset text instead of appending to it.
            if (firstPress) {
                firstPress = false;
                text = "";
                dirty = true;
            }

            if (text.length() < maxLength) {
                if (mode == 2) { // KEYPAD - numeric, straight input
                    if (rawCode >= Canvas.KEY_NUM0 && rawCode <= Canvas.KEY_NUM9) {
                        // The key codes equal ASCII digit codes, so KEY_NUM7 - KEY_NUM0 gives 7.
                        rawCode -= Canvas.KEY_NUM0;
                        text += rawCode;
                        dirty = true;
                    }

                }
                else { // T9 OR MULTITAP
                        // A different key commits the previous key's pending character and starts
                        // the new key at its first character.
                        if (keyIndex != lastKeyIndex && !newKey) {
                            text += PictoCanvas.keyTable[lastKeyIndex][charIndex];
                            dirty = true;
                            charIndex = 0;
                            commitTime = System.currentTimeMillis() + 1250;
                            // A full text takes no new pending character.
                            if (text.length() >= maxLength) {
                                keyIndex = -1;
                                newKey = true;
                                commitTime = -1;
                                return;
                            }
                        }
                        else { // same key press
                            commitTime = System.currentTimeMillis() + 1250;

                            // Repeated presses of the same key cycle through its characters and
                            // wrap to 0.
                            if (!newKey) {
                                charIndex++;
                                if (charIndex >= PictoCanvas.keyTable[keyIndex].length)
                                    charIndex = 0;
                            }

                            // skip punctuation key for t9
                            if (PictoCanvas.keyTable[keyIndex][charIndex] == '.' && mode == 1)
                                charIndex++;

                        }
                    // The next press now counts as a repeat of keyIndex.
                    newKey = false;
                }
            }
        }
        else if (rawCode == Canvas.LEFT || rawCode == Canvas.UP) { // backspace
            firstPress = false;
            // With a character pending, backspace discards it instead of deleting from text.
            if (commitTime >= 0) {
                keyIndex = -1;
                newKey = true;
                charIndex = 0;
                commitTime = -1;
            }
            else if (text.length() >= 1) {
                text = text.substring(0, text.length() - 1);
                dirty = true;
            }
        }
        else if (rawCode == Canvas.RIGHT || rawCode == Canvas.DOWN) {
            // RIGHT and DOWN commit the pending character, or add a space when nothing is pending.
            firstPress = false;
            if (commitTime >= 0) {
                text += PictoCanvas.keyTable[lastKeyIndex][charIndex];
                keyIndex = -1;
                newKey = true;
                dirty = true;
                charIndex = 0;
                commitTime = -1;
            }
            else if (text.length() < maxLength) {
                text += " ";
                dirty = true;
            }
        }
    }

    /**
     * Call this before reading text. trim turns a space-only entry into "".
     */
    public final void commitPending() {
    // commit any pending committable chars
    // clear key and press up
        if (commitTime >= 0) {
            text += PictoCanvas.keyTable[keyIndex][charIndex];
            keyIndex = -1;
            newKey = true;
            charIndex = 0;
            commitTime = -1;
        }

        text = text.trim();
    }

    /**
     * Keys 1-9 map to rows 0-8, * to 9, 0 to 10 and # to 11. For example, KEY_NUM5 - KEY_NUM1
     * gives 4.
     */
    private boolean mapKey(int rawCode) {
        // map LCDUI key codes into my key indexes
        if (rawCode >= Canvas.KEY_NUM1 && rawCode <= Canvas.KEY_NUM9)
            keyIndex = rawCode - Canvas.KEY_NUM1;
        else if (rawCode == Canvas.KEY_NUM0)
            keyIndex = 10;
        else if (rawCode == Canvas.KEY_STAR)
            keyIndex = 9;
        else if (rawCode == Canvas.KEY_POUND)
            keyIndex = 11;
        else
            return false;

        // ignore keys that have no characters in the key table
        if (keyIndex >= PictoCanvas.keyTable.length || PictoCanvas.keyTable[keyIndex].length <= 0) {
            // Drops any pending character, because this row cannot be indexed later.
            keyIndex = -1;
            commitTime = -1;
            charIndex = 0;
            newKey = true;
            return false;
        }

        return true;
    }

    /**
     * Also commits the pending character once commitTime has passed, so the timeout only takes
     * effect while paint is called.
     */
    public final void paint(Graphics g, BitmapFont font, BitmapFont textFont, int y) {
        if (!enabled)
            return;
            
        // reset clip so I can wipe the box and non-blinking text
        int oldX = g.getClipX(), oldY = g.getClipY(), oldWidth = g.getClipWidth(), oldHeight = g.getClipHeight();

        if (needsLayout) {
            needsLayout = false;
            // find dimensions and position of the input box
            fieldWidth = PictoCanvas.canvasWidth - 24;
            // For canvasWidth 176, fieldWidth is 152 and fieldX is 88 - 76 = 12.
            fieldX = (PictoCanvas.canvasWidth >> 1) - (fieldWidth >> 1);
            // y is used only on the first layout. Later calls ignore it until needsLayout is set
            // again.
            fieldY = y;
        }

        String printText = text;

        // add the pending character
        if (commitTime >= 0) {
            printText += PictoCanvas.keyTable[keyIndex][charIndex];

            if (System.currentTimeMillis() > commitTime) {
                text += PictoCanvas.keyTable[keyIndex][charIndex];
                keyIndex = -1;
                newKey = true;
                charIndex = 0;
                commitTime = -1;
                dirty = true;
            }
        }

        if (dirty) {
            dirty = false;
            // Measures committed text only, so both strings are centred by that width, without the
            // pending character or cursor.
            textWidth = textFont.measure(text);
        }

        // calc whether to add cursor or not
        if (blinking) {
            // The cursor toggles every 500 ms. handleKey forces it visible and restarts the
            // interval.
            if (System.currentTimeMillis() > blinkTime) {
                cursorVisible = !cursorVisible;
                blinkTime = System.currentTimeMillis() + 500;
            }
        }
        else
            cursorVisible = false;

        // check whether maxLength reached
        if (cursorVisible && text.length() < maxLength)
            printText += "_";

        // Restores the caller's clip first, because clipRect can only narrow the current clip.
        g.setClip(oldX, oldY, oldWidth, oldHeight);

        // fill bg
        if (blinking) {
            // A blinking field is 1px larger on every side than a non-blinking one.
            g.clipRect(fieldX-1, fieldY-3, fieldWidth+2,  font.lineHeight + 6);
            g.setColor(0);
            g.fillRect(fieldX-1, fieldY-3, fieldWidth+2,  font.lineHeight + 6);
        }
        else {
            g.clipRect(fieldX, fieldY-2, fieldWidth,  font.lineHeight + 4);
            g.setColor(0);
            g.fillRect(fieldX, fieldY-2, fieldWidth,  font.lineHeight + 4);
        }

        // bg of border box
        g.setColor(10535318);
        // Inset 1px inside the fill, which leaves a black border.
        g.fillRect(fieldX+1, fieldY+1-2, fieldWidth-2,  font.lineHeight + 4-2);

        // draw text shadow
        textFont.drawString(g, printText, fieldX+(fieldWidth>>1) - (textWidth>>1), fieldY, 0);
        // draw main text
        font.drawString(g, text, fieldX+(fieldWidth>>1) - (textWidth>>1), fieldY, 0);

        g.setClip(oldX, oldY, oldWidth, oldHeight);
    }
}

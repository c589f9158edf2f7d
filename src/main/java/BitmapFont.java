import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in one of the game's two faces: 0 the small font, 1 the menu font. The bitmap art is
 * missing, so the phone's own fonts draw it. '\n' starts a new line.
 */
public final class BitmapFont {
    public Font face;
    public int height, lineHeight, shadow, shadowColour, textColour;

    public BitmapFont(int type) {
        face = Font.getFont(Font.FACE_PROPORTIONAL, type == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD,
                type == 0 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
        height = face.getHeight();
        lineHeight = height + 1;
    }

    public void recolor(int shadowColour, int textColour) {
        this.shadowColour = shadowColour;
        this.textColour = textColour;
    }

    /**
     * Anchor bit 1 centres each line on x, bit 2 centres the whole text on y; without them x, y is
     * the top left.
     */
    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        char[] c = text.toCharArray();
        if ((anchor & 2) != 0) {
            int lines = 1;
            for (int i = 0; i < c.length; i++)
                if (c[i] == '\n')
                    lines++;
            y -= (lines * lineHeight) >> 1;
        }
        g.setFont(face);
        for (int start = 0, end; start <= c.length; start = end + 1, y += lineHeight) {
            for (end = start; end < c.length && c[end] != '\n'; end++);
            int lx = (anchor & 1) != 0 ? x - (face.charsWidth(c, start, end - start) >> 1) : x;
            if (shadow != 0) {
                g.setColor(shadowColour);
                g.drawChars(c, start, end - start, lx + 1, y + 1, Graphics.LEFT | Graphics.TOP);
            }
            g.setColor(textColour);
            g.drawChars(c, start, end - start, lx, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    public int stringWidth(String s) {
        return face.stringWidth(s);
    }

    public int measure(String s) {
        return measure(s.toCharArray());
    }

    /**
     * The width of the widest line.
     */
    public int measure(char[] c) {
        int widest = 0;
        for (int start = 0, end; start <= c.length; start = end + 1) {
            for (end = start; end < c.length && c[end] != '\n'; end++);
            widest = Math.max(widest, face.charsWidth(c, start, end - start));
        }
        return widest;
    }

    /**
     * Breaks the text at spaces so that no line is wider than width, unless a single word is.
     */
    public char[] wrap(String s, int width) {
        char[] c = s.toCharArray();
        int start = 0, space = -1;
        for (int i = 0; i < c.length; i++) {
            if (c[i] == '\n') {
                start = i + 1;
                space = -1;
                continue;
            }
            if (c[i] == ' ')
                space = i;
            if (space >= start && face.charsWidth(c, start, i + 1 - start) > width) {
                c[space] = '\n';
                start = space + 1;
                space = -1;
            }
        }
        return c;
    }
}

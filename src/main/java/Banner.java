import javax.microedition.lcdui.Graphics;

/**
 * A panel in the middle of the drawing pad that shows the round's word to the drawing team.
 */
public final class Banner implements Theme {
    public String word;

    public Banner(String word) {
        this.word = word;
    }

    public void paint(Graphics g) {
        BitmapFont f = PictoCanvas.font;
        int w = f.stringWidth(word) + 16, h = f.lineHeight + 12;
        int x = (GameScreen.screenWidth - w) >> 1, y = (GameScreen.screenHeight - h) >> 1;
        GameScreen.drawRoundedPanel(g, x, y, w, h, CURSOR, PAD, 0, -1, -1);
        f.drawString(g, word, GameScreen.screenWidth >> 1, y + (h >> 1), 3);
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image of frames of equal width, side by side.
 */
public final class Sprite {
    public Image image;
    public int width, offsetY;

    public Sprite(Image image) {
        this(image, 1);
    }

    public Sprite(Image image, int frames) {
        this.image = image;
        width = image.getWidth() / frames;
        offsetY = image.getHeight();
    }

    /**
     * Draws the frame with its top-left corner at x, y.
     */
    public void draw(Graphics g, int x, int y, int frame) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, width, offsetY);
        g.drawImage(image, x - frame * width, y, Graphics.LEFT | Graphics.TOP);
        g.setClip(cx, cy, cw, ch);
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws numbers from a strip image of equal digit cells, 0 first.
 */
public class d
{
    /** Width of one cell. */
    public int b;
    private Image strip;
    private int height;

    public d(Image strip, int cells)
    {
        this.strip = strip;
        b = strip.getWidth() / cells;
        height = strip.getHeight();
    }

    /** Draws value with that many digits, leading zeros, left to right from x, y. */
    public void a(Graphics g, int x, int y, int digits, int value, int radix)
    {
        for (int i=digits-1; i>=0; --i) {
            g.drawRegion(strip, (value % radix) * b, 0, b, height, 0, x + i*b, y, 0);
            value /= radix;
        }
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws numbers from a strip image of equal digit cells, 0 first.
 */
public class DigitStrip
{
    /** Width of one cell. */
    public int cellWidth;
    private Image strip;
    private int height;

    public DigitStrip(Image strip, int cells)
    {
        this.strip = strip;
        // Integer division, so pixels past cells times cellWidth are never drawn.
        cellWidth = strip.getWidth() / cells;
        height = strip.getHeight();
    }

    /** Draws value with that many digits, leading zeros, left to right from x, y. */
    public void draw(Graphics g, int x, int y, int digits, int value, int radix)
    {
        for (int i=digits-1; i>=0; --i) {
            // Fills from the right, so higher digits drop: 1042 in 3 decimal digits draws 0, 4, 2.
            // Value must not be negative.
            g.drawRegion(strip, (value % radix) * cellWidth, 0, cellWidth, height, 0, x + i*cellWidth, y, 0);
            value /= radix;
        }
    }
}

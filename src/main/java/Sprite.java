import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One rectangular region of a shared Image, together with its placement offsets. setRegion loads
 * the fields from a packed short array, and the draw methods render that region with a MIDP
 * transform, adjusting the placement for mirroring.
 */
public class Sprite extends Drawable
{

    public Sprite(Image image)
    {
        this.image = image;
    }

    /**
     * Expects at least 10 shorts in this order; region[2..3] is the source corner in the image and
     * region[0..1] the draw offset.
     */
    public void setRegion(short region[])
    {
        srcX = region[0];
        srcY = region[1];
        regionX = region[2];
        regionY = region[3];
        width = region[4];
        height = region[5];
        offsetX = region[6];
        offsetY = region[7];
        boundsX = region[8];
        boundsY = region[9];
    }

    public void draw(Graphics g, int px, int py, int trans)
    {
        // Transform bit 2 flips horizontally and bit 1 vertically, so the offset is mirrored:
        // srcX=-4 with width=10 adds -6 when flipped instead of -4.
        px += (trans & 2) == 0 ? srcX : -(srcX + width);
        py += (trans & 1) == 0 ? srcY : -(srcY + height);
        // Empty regions are skipped; anchor 20 is TOP|LEFT.
        if(width > 0 && height > 0)
            g.drawRegion(image, regionX, regionY, width, height, trans, px, py, 20);
    }

    public void drawInset(Graphics g, int px, int py, int trans, int l, int t, int r, int b)
    {
        // Trims l, t, r and b pixels off the region only for this draw and restores the fields
        // afterwards, so the sprite keeps its full region; the draw point shifts by the trimmed
        // left and top, negated when flipped.
        regionX += l;
        regionY += t;
        width -= l + r;
        height -= t + b;
        draw(g, px + ((trans & 2) == 0 ? l : -l), py + ((trans & 1) == 0 ? t : -t), trans);
        regionX -= l;
        regionY -= t;
        width += l + r;
        height += t + b;
    }

    public int getDrawX(int trans)
    {
        return (trans & 2) == 0 ? srcX : -(srcX + width);
    }

    public int getDrawY(int trans)
    {
        return (trans & 1) == 0 ? srcY : -(srcY + height);
    }

    public int regionWidth(int trans)
    {
        return width;
    }

    public int regionHeight(int trans)
    {
        return height;
    }

    public Image image;
    public short srcX;
    public short srcY;
    public short width;
    public short height;
    public short offsetX;
    public short offsetY;
    public short boundsX;
    public short boundsY;
    public short regionX;
    public short regionY;
}

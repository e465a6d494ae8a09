/*
 * Implements RenderTarget by mapping world coordinates to the screen: subtract the offset, rotate
 * with cached fixed-point sin and cos, add the screen centre, then hand each triangle to
 * MainCanvas.drawOnInstance. setAngle, setOffset and drawBackground must precede the drawing
 * calls, since those read the state they store; drawScene drops the Graphics again, after which
 * setColor throws. intersects applies the same transform to box corners to reject boxes off
 * screen.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Takes world-space triangles, subtracts the offset, rotates by the angle from setAngle and draws
 * around the screen centre on the Graphics from drawBackground.
 */
public class TriangleRenderer implements RenderTarget {
    /**
     * Drawing surface held between drawBackground and drawScene; null before the first and after
     * the second.
     */
    private Graphics graphics;
    private int color;
    /**
     * Cached FixedMath values for angle so the transforms do not recompute them per point.
     */
    private int sinAngle;
    private int cosAngle;
    private int angle;
    /**
     * World point that lands on the screen centre: subtracting it gives (0, 0), which the centre
     * then shifts to (centerX, centerY).
     */
    private int offsetX;
    private int offsetY;
    private int count;

    /**
     * Returns false only when the box is judged fully past one screen edge, true otherwise.
     * Corners are moved by the offset and rotated with rounding; the centre is added only inside
     * the tests.
     */
    public boolean intersects(final int boxX1, final int boxY1, final int boxX2, final int boxY2) {
        final int aDir = this.angle;
        final int aCos = this.cosAngle;
        final int aSin = this.sinAngle;
        final int aPosX = offsetX;
        final int aPosY = offsetY;
        final int x1 = boxX1 - aPosX;
        final int y1 = boxY1 - aPosY;
        final int x2 = boxX2 - aPosX;
        final int y2 = boxY2 - aPosY;
        // The other two corners of the axis-aligned box spanned by (boxX1, boxY1) and
        // (boxX2, boxY2).
        final int x3 = x2;
        final int y3 = y1;
        final int x4 = x1;
        final int y4 = y2;
        final int sclX1 = x1 * aCos - y1 * aSin + 2048 >> 12;
        final int sclY1 = x1 * aSin + y1 * aCos + 2048 >> 12;
        final int sclX2 = x2 * aCos - y2 * aSin + 2048 >> 12;
        final int sclY2 = x2 * aSin + y2 * aCos + 2048 >> 12;
        final int sclX3 = x3 * aCos - y3 * aSin + 2048 >> 12;
        final int sclY3 = x3 * aSin + y3 * aCos + 2048 >> 12;
        final int sclX4 = x4 * aCos - y4 * aSin + 2048 >> 12;
        final int sclY4 = x4 * aSin + y4 * aCos + 2048 >> 12;
        // Each edge is tested against one rotated corner picked by the sign of angle, so a box is
        // rejected only when that corner lies beyond the edge; tests run right, left, bottom, top
        // and stop at the first failure.
        if (aDir < 0) {
            if (sclX1 + Viewport.centerX > Viewport.screenWidth) {
                return false;
            }
            if (sclX2 + Viewport.centerX < 0) {
                return false;
            }
            if (sclY3 + Viewport.centerY > Viewport.screenHeight) {
                return false;
            }
            if (sclY4 + Viewport.centerY < 0) {
                return false;
            }
        }
        else if (aDir > 0) {
            if (sclX4 + Viewport.centerX > Viewport.screenWidth) {
                return false;
            }
            if (sclX3 + Viewport.centerX < 0) {
                return false;
            }
            if (sclY1 + Viewport.centerY > Viewport.screenHeight) {
                return false;
            }
            if (sclY2 + Viewport.centerY < 0) {
                return false;
            }
        }
        else {
            // At zero angle (boxX1, boxY1) is taken as the top-left corner and (boxX2, boxY2) as
            // the bottom-right corner.
            if (x1 * 100 / 100 + Viewport.centerX > Viewport.screenWidth) {
                return false;
            }
            if (x2 * 100 / 100 + Viewport.centerX < 0) {
                return false;
            }
            if (y1 * 100 / 100 + Viewport.centerY > Viewport.screenHeight) {
                return false;
            }
            if (y2 * 100 / 100 + Viewport.centerY < 0) {
                return false;
            }
        }
        return true;
    }
    
    @Override
    public void fillTriangle(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
        // Same field reads as in intersects, but with no rounding term.
        final int aSin = this.sinAngle;
        final int aCos = this.cosAngle;
        final int aPosX = offsetX;
        final int aPosY = offsetY;
        final int dPosX1 = x1 - aPosX;
        final int dPosX2 = x2 - aPosX;
        final int dPosX3 = x3 - aPosX;
        final int dPosY1 = y1 - aPosY;
        final int dPosY2 = y2 - aPosY;
        final int dPosY3 = y3 - aPosY;
        // Example: offset (100, 50), a sin of 0 and a cos of 4096 map (110, 60) to (centerX + 10,
        // centerY + 10).
        MainCanvas.drawOnInstance(this.graphics, (dPosX1 * aCos - dPosY1 * aSin >> 12) + Viewport.centerX, (dPosX1 * aSin + dPosY1 * aCos >> 12) + Viewport.centerY, (dPosX2 * aCos - dPosY2 * aSin >> 12) + Viewport.centerX, (dPosX2 * aSin + dPosY2 * aCos >> 12) + Viewport.centerY, (dPosX3 * aCos - dPosY3 * aSin >> 12) + Viewport.centerX, (dPosX3 * aSin + dPosY3 * aCos >> 12) + Viewport.centerY);
    }
    
    /**
     * data holds two starting points (four shorts) at offset, then pointCount more points. It reads
     * offset through offset + 3 + 2 * pointCount and draws pointCount triangles; 0 draws nothing.
     */
    @Override
    public void writeSamples(final short[] data, int offset, final int pointCount) {
        final int aSin = this.sinAngle;
        final int aCos = this.cosAngle;
        final int aPosX = offsetX;
        final int aPosY = offsetY;
        final int dPosX1 = data[offset] - aPosX;
        final int dPosY1 = data[offset + 1] - aPosY;
        final int dPosX2 = data[offset + 2] - aPosX;
        final int dPosY2 = data[offset + 3] - aPosY;
        // offset is a local copy, so the caller's index does not advance.
        offset += 4;
        int sclX1 = (dPosX1 * aCos - dPosY1 * aSin >> 12) + Viewport.centerX;
        int sclY1 = (dPosX1 * aSin + dPosY1 * aCos >> 12) + Viewport.centerY;
        int sclX2 = (dPosX2 * aCos - dPosY2 * aSin >> 12) + Viewport.centerX;
        int sclY2 = (dPosX2 * aSin + dPosY2 * aCos >> 12) + Viewport.centerY;
        final Graphics g = this.graphics;
        // triangle strip: each further point forms a triangle with the two before it
        for (int j = 0; j < pointCount; ++j) {
            final int positionX = data[offset] - aPosX;
            final int positionY = data[offset + 1] - aPosY;
            offset += 2;
            final int rotX = positionX * aCos - positionY * aSin >> 12;
            final int rotY = positionX * aSin + positionY * aCos >> 12;
            final int sclX3 = rotX + Viewport.centerX;
            final int sclY3 = rotY + Viewport.centerY;
            // Each point is projected once and reused by the next two triangles through the
            // sliding sclX1/sclX2 pair.
            MainCanvas.drawOnInstance(g, sclX1, sclY1, sclX2, sclY2, sclX3, sclY3);
            sclX1 = sclX2;
            sclY1 = sclY2;
            sclX2 = sclX3;
            sclY2 = sclY3;
        }
    }
    
    @Override
    public void flush() {
    }
    
    @Override
    public void setColor(final int color) {
        // Throws if drawBackground has not set a Graphics; the colour applies to every later
        // triangle drawn on it.
        this.graphics.setColor(color);
        this.color = color;
    }
    
    public void drawBackground(final Graphics g) {
        this.graphics = g;
    }
    
    /**
     * Ignores g and only drops the stored Graphics.
     */
    public void drawScene(final Graphics g) {
        this.graphics = null;
    }
    
    /**
     * Sets the angle and its sin and cos; intersects also branches on the sign of angle.
     */
    public void setAngle(final int angle) {
        this.sinAngle = FixedMath.sin(angle);
        this.cosAngle = FixedMath.cos(angle);
        this.angle = angle;
    }
    
    public void setOffset(final int x, final int y) {
        this.offsetX = x;
        this.offsetY = y;
    }
    
    @Override
    public void setLayer(final int layer) {
    }
    
    @Override
    public void clear() {
        // Only resets count; angle, offset and Graphics are kept.
        this.count = 0;
    }
}

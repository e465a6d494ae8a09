import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Draws an arc of eleven points on radius 115 around a world position, offset by a point at radius
 * 100, and keeps a collision outline for it. The constructor computes the arc once at
 * MainCanvas.viewAngle into baseOffsets and turns it into edge records in bounds via buildEdges.
 * paint recomputes the arc for the current screen angle into points every frame and rotates the
 * anchor about the camera. After release the three arrays are gone, so paint fails and getBounds
 * returns null.
 */
public class Indicator
{

    public Indicator(int x, int y, int color)
    {
        this.x = x << 12;
        this.y = y << 12;
        this.color = color;
        baseOffsets = new int[22];
        points = new int[22];
        int tiltSin = FixedMath.sinRaw(192, false);
        int tiltCos = FixedMath.cosRaw(192, false);
        // The tilt point lies at radius 100 along angle step 192; the >>12 drops 12 fraction bits
        // from the product.
        int tiltX = tiltCos * 100 - tiltSin * 0 >> 12;
        int tiltY = tiltSin * 100 + tiltCos * 0 >> 12;
        for(int segment = 0; segment < 11; segment++)
        {
            // Eleven points on radius 115 span 43 angle steps from 170, plus MainCanvas.viewAngle.
            // E.g. segment 5 sits at 170+215/10 = 191.
            int angleSin = FixedMath.sinRaw(170 + 43 * segment / 10 + MainCanvas.viewAngle, false);
            int angleCos = FixedMath.cosRaw(170 + 43 * segment / 10 + MainCanvas.viewAngle, false);
            // Adding 2048 before the shift rounds to the nearest integer instead of truncating.
            int posX = angleCos * 115 - angleSin * 0 + 2048 >> 12;
            int posY = angleSin * 115 + angleCos * 0 + 2048 >> 12;
            baseOffsets[segment * 2] = posX - tiltX;
            baseOffsets[segment * 2 + 1] = posY - tiltY;
        }

        // 5 header shorts plus 11 records of 9 shorts gives 104.
        bounds = new short[104];
        buildEdges();
    }

    public void release()
    {
        baseOffsets = null;
        points = null;
        bounds = null;
    }

    public static void setSharedList(Vector sharedList)
    {
        Indicator.sharedList = sharedList;
    }

    public void setLayer(int layer)
    {
    }

    public void paint(Graphics g, int cameraX, int cameraY, int screenAngle)
    {
        // Same arc as the constructor, but at the live screenAngle and truncated rather than
        // rounded.
        int tiltSin = FixedMath.sin(192 + screenAngle);
        int tiltCos = FixedMath.cos(192 + screenAngle);
        int tiltX = tiltCos * 100 - tiltSin * 0 >> 12;
        int tiltY = tiltSin * 100 + tiltCos * 0 >> 12;
        for(int segment = 0; segment < 11; segment++)
        {
            int angleSin = FixedMath.sin(170 + 43 * segment / 10 + screenAngle);
            int angleCos = FixedMath.cos(170 + 43 * segment / 10 + screenAngle);
            int posX = angleCos * 115 - angleSin * 0 >> 12;
            int posY = angleSin * 115 + angleCos * 0 >> 12;
            points[segment * 2] = posX - tiltX;
            points[segment * 2 + 1] = posY - tiltY;
        }

        g.setColor(color);
        // The anchor is rounded to whole units before it is made camera-relative, e.g. x=14336
        // (3.5) gives 4 before cameraX is subtracted.
        int dx = (x + 2048 >> 12) - cameraX;
        int dy = (y + 2048 >> 12) - cameraY;
        int angleSin = FixedMath.sin(screenAngle);
        int angleCos = FixedMath.cos(screenAngle);
        // Rotates the camera-relative anchor by screenAngle and moves it to the viewport centre.
        int screenX = (dx * angleCos - dy * angleSin >> 12) + Viewport.centerX;
        int screenY = (dx * angleSin + dy * angleCos >> 12) + Viewport.centerY;
        // Ten calls join each pair of neighbouring arc points, both offset from the anchor.
        for(int segment = 0; segment < 10; segment++)
            MainCanvas.drawOnInstance(g, screenX, screenY, screenX + points[segment * 2], screenY + points[segment * 2 + 1], screenX + points[segment * 2 + 2], screenY + points[segment * 2 + 3]);
    }

    public short[] getBounds()
    {
        return bounds;
    }

    // fills 9-short edge records after a 5-short bounding box header
    private void buildEdges()
    {
        int edgeIdx = 5;
        int originX = x + 2048 >> 12;
        int originY = y + 2048 >> 12;
        // baseOffsets.length-3 is 19, so segment runs 0..18 and writes ten edges between
        // neighbouring points.
        for(int segment = 0; segment < baseOffsets.length - 3; segment += 2)
        {
            int ax = originX + baseOffsets[segment];
            int ay = originY + baseOffsets[segment + 1];
            int bx = originX + baseOffsets[segment + 2];
            int by = originY + baseOffsets[segment + 3];
            // Header slot 0 stays -1 while records are being written and becomes 5 only at the
            // end.
            bounds[0] = -1;
            bounds[edgeIdx + 0] = (short)ax;
            bounds[edgeIdx + 1] = (short)ay;
            bounds[edgeIdx + 2] = (short)bx;
            bounds[edgeIdx + 3] = (short)by;
            // Record layout: endpoints at +0..+3, x min/max at +4/+5, y min/max at +6/+7, and
            // constant 5 at +8.
            bounds[edgeIdx + 8] = 5;
            // Extents are written only for edges of nonzero approximate length; a zero-length edge
            // keeps whatever its extent slots held, which is zero on a fresh array.
            if(FixedMath.approxDistance(by - ay, -(bx - ax)) > 0)
            {
                if(bx < ax)
                {
                    bounds[edgeIdx + 4] = (short)bx;
                    bounds[edgeIdx + 5] = (short)ax;
                } else
                {
                    bounds[edgeIdx + 5] = (short)bx;
                    bounds[edgeIdx + 4] = (short)ax;
                }
                if(by < ay)
                {
                    bounds[edgeIdx + 6] = (short)by;
                    bounds[edgeIdx + 7] = (short)ay;
                } else
                {
                    bounds[edgeIdx + 7] = (short)by;
                    bounds[edgeIdx + 6] = (short)ay;
                }
            }
            edgeIdx += 9;
        }

        // Starting from the int extremes means the first record always replaces them. Only the
        // ten records written above count; the eleventh stays empty.
        int x0 = 0x7fffffff;
        int x1 = 0x80000000;
        int y0 = 0x7fffffff;
        int y1 = 0x80000000;
        edgeIdx = 5;
        for(int edge = baseOffsets.length / 2 - 1; edge-- > 0;)
        {
            x0 = Math.min(x0, bounds[edgeIdx + 4]);
            x1 = Math.max(x1, bounds[edgeIdx + 5]);
            y0 = Math.min(y0, bounds[edgeIdx + 6]);
            y1 = Math.max(y1, bounds[edgeIdx + 7]);
            edgeIdx += 9;
        }

        // Header slots 1..4 hold the union box: min x, max x, min y, max y.
        bounds[1] = (short)x0;
        bounds[2] = (short)x1;
        bounds[3] = (short)y0;
        bounds[4] = (short)y1;
        bounds[0] = 5;
    }

    private int x;
    private int y;
    private int baseOffsets[];
    private int points[];
    private int color;
    private short bounds[];
    private static Vector sharedList;
}

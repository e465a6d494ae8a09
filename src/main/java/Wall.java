/*
 * Models a coloured rectangle given by two corners. pushUnits pushes units that sink below its top
 * edge, which is tilted by the current view angle. paint draws the rectangle at its camera-rotated
 * centre. setUnits must supply the shared units vector before pushUnits runs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Wall {
    private int x1, y1, x2, y2, cx, cy, w, h; 
    private int color;
    private static Vector units;

    public Wall(int x1, int y1, int x2, int y2, int c) {
        this.x1 = x1;
        this.x2 = x2;
        this.y1 = y1;
        this.y2 = y2;
        this.color = c;
        // Centre and half extents are in the corners' units; the * 100 / 100 leaves w and h
        // unchanged.
        cx = (x1 + x2) / 2;
        cy = (y1 + y2) / 2;
        w = (FixedMath.abs(x1 - x2) / 2) * 100 / 100;
        h = (FixedMath.abs(y1 - y2) / 2) * 100 / 100;
    }

    public void release() {
    }

    public static void setUnits(Vector u) {
        units = u;
    }

    /**
     * The top corners are rotated about the centre by -viewAngle, and only the y of the rotated
     * bottom corners is kept, the larger bounding the test band. A unit counts when its whole-unit
     * x is strictly between the rotated top corners and its y lies between the higher top corner
     * and bottomY. The strict test keeps newx2 - newx1 at least 2, so the division is never by
     * zero.
     */
    public void pushUnits(int dt) {
        int camAngle = MainCanvas.viewAngle;
        int sn = FixedMath.sinRaw(-camAngle, false);
        int cs = FixedMath.cosRaw(-camAngle, false);
        int newx1 = ((x1 - cx) * cs - (y1 - cy) * sn >> 12) + cx;
        int newy1 = ((x1 - cx) * sn + (y1 - cy) * cs >> 12) + cy;
        int newx2 = ((x2 - cx) * cs - (y1 - cy) * sn >> 12) + cx;
        int newy2 = ((x2 - cx) * sn + (y1 - cy) * cs >> 12) + cy;
        int bottomLeftY = ((x1 - cx) * sn + (y2 - cy) * cs >> 12) + cy;
        int bottomRightY = ((x2 - cx) * sn + (y2 - cy) * cs >> 12) + cy;
        int bottomY = Math.max(bottomLeftY, bottomRightY);
        int d, newy = 0, edgeY = 0;
        if (units.size() > 0) {
            Character player = (Character)units.elementAt(0);
            for (int d2 = 0; d2 < units.size(); d2++) {
                Character e = (Character)units.elementAt(d2);
                int x = e.posX >> 12;
                int y = e.posY >> 12;
                boolean b = false;
                if (newy1 > newy2) {
                    if (x > newx1 && x < newx2 && y > newy2 && y < bottomY) {
                        // Interpolates the top edge at the unit's x in fixed point: corners (0,
                        // 10) and (100, 30) with x = 50 give (10 << 12) + (20 * 50 << 12) / 100,
                        // which is 20 units.
                        edgeY = (newy1 << 12) + ((newy2 - newy1) * ((e.posX >> 12) - newx1) << 12) / (newx2 - newx1);
                        newy = edgeY >> 12;
                        b = true;
                    }
                } else {
                    if (x > newx1 && x < newx2 && y > newy1 && y < bottomY) {
                        edgeY = (newy1 << 12) + ((newy2 - newy1) * ((e.posX >> 12) - newx1) << 12) / (newx2 - newx1);
                        newy = edgeY >> 12;
                        b = true;
                    }
                }
                // Unit below the rotated top edge is pushed back towards it
                if (b && e.posY > edgeY) {
                    // d is negative because newy << 12 is no more than edgeY, which is below posY.
                    // d / speed is added to velY, or velY is zeroed when that quotient truncates
                    // to zero, and all of the unit's effects are removed.
                    d = (newy << 12) - e.posY;
                    e.velY += d / e.speed / 1;
                    if (d / e.speed / 1 == 0) e.velY = 0;
                    e.effects.removeAllElements();
                }
            }
        }
    }

    /**
     * Only the centre is rotated by the view angle; the rectangle itself is drawn axis aligned, as
     * two triangles with half size w by h around that centre.
     */
    public void paint(Graphics g, int viewX, int viewY) {
        int camAngle = MainCanvas.viewAngle;
        int sn = FixedMath.sin(camAngle);
        int cs = FixedMath.cos(camAngle);
        int wx = cx;
        int wy = cy;
        int sx = viewX;
        int sy = viewY;
        wx -= sx;
        wy -= sy;
        int rx = wx * cs - wy * sn >> 12;
        wy = wx * sn + wy * cs >> 12;
        wx = rx;
        wx += Viewport.centerX;
        wy += Viewport.centerY;
        g.setColor(color);
        MainCanvas.drawOnInstance(g, wx - w, wy - h, wx + w, wy - h, wx + w, wy + h);
        MainCanvas.drawOnInstance(g, wx - w, wy - h, wx + w, wy + h, wx - w, wy + h);
    }

}

/*
 * Places an image at a fixed world point that reacts when units touch it. update tests every unit
 * in the shared units vector against a circle around the prop, reports each touch through the
 * GameCallback's attach and then moves the prop. paint draws the image through drawRotated at the
 * camera-rotated position. setUnits replaces the vector shared by all props.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Prop implements LevelObject {
    private static Vector units = new Vector();
    private static Vector spareSprites = new Vector();
    private GameCallback listener;
    private int worldX;
    private int worldY;
    private int phase = 0;
    private Image image;

    public Prop(int x, int y, GameCallback l, Image img) {
        worldX = x;
        worldY = y;
        listener = l;
        // A 0..255 angle offset taken from the clock, added to orient when drawRotated gets a
        // nonzero scale.
        phase = FixedMath.abs((int)System.currentTimeMillis()) % 256;
        image = img;
    }

    public void reset() {
        image = null;
    }

    public static void setUnits(Vector u) {
        units = u;
    }

    public int[] getPoints() { return null; }
    public int getState() { return 0; }

    /**
     * worldX and worldY are whole units here, not fixed point. The view-relative position is
     * rotated by camAngle and moved to the viewport centre. A nonzero scale shifts the image by
     * half of the (scale, scale) vector rotated by orient + phase. Anchor 3 is HCENTER | VCENTER,
     * so the image is centred on the point.
     */
    public void drawRotated(Graphics g, int viewX, int viewY, int camAngle, int orient, int scale) {
        int wx = worldX;
        int wy = worldY;
        wx -= viewX;
        wy -= viewY;
        int sn = FixedMath.sin(camAngle);
        int cs = FixedMath.cos(camAngle);
        int rx = wx * cs - wy * sn >> 12;
        wy = wx * sn + wy * cs >> 12;
        wx = rx;
        wx += Viewport.centerX;
        wy += Viewport.centerY;
        if (scale != 0) {
            int a = orient + phase;
            sn = FixedMath.sin(a);
            cs = FixedMath.cos(a);
            int dw = scale * cs - scale * sn >> 12;
            dw >>= 1;
            int dh = scale * sn + scale * cs >> 12;
            dh >>= 1;
            g.drawImage(image, wx + dw, wy + dh, 3);
        } else {
            g.drawImage(image, wx, wy, 3);
        }
    }

    public void setState(int s) {
    }

    public void update(int delta) {
        if (units.size() == 0) return;
        for (int s = 0 ; s < units.size(); s++) {
            Character e = (Character)units.elementAt(s);
            int dx = (e.posX >> 12) - worldX;
            int dy = (e.posY >> 12) - worldY;
            // Squared distances are compared to avoid a square root: size 10 << 12 gives r = 16,
            // and dx = 9, dy = 12 (225 < 256) counts as a touch.
            int r = (e.size >> 12) + 6;
            if (dx * dx + dy * dy < r * r) {
                // Unit touches the prop
                listener.attach(e, this);
                Random rnd = new Random();
                rnd.setSeed(System.currentTimeMillis());
                // nextInt can be negative, so the prop moves to -4..4 on each axis; later units
                // in this loop test against the new position.
                worldX = rnd.nextInt() % 5;
                worldY = rnd.nextInt() % 5;
            }
        }
    }

    public void paint(Graphics g, int viewX, int viewY, int d) { 
        drawRotated(g, viewX, viewY, d, 0, 0);
    }
    public void paintShadow(Graphics g, int viewX, int viewY, int d) {}
}

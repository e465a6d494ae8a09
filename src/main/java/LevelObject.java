/*
 * Declares what a level object offers: reset, per-frame update, painting of itself and its shadow
 * under a camera offset and angle, and access to points and state.
 */
import javax.microedition.lcdui.Graphics;

public interface LevelObject
{
    public abstract void reset();
    public abstract void update(int delta);
    public abstract void paint(Graphics g, int camX, int camY, int angle);
    public abstract void paintShadow(Graphics g, int camX, int camY, int angle);
    public abstract int[] getPoints();
    public abstract int getState();
    public abstract void setState(int param1);
}

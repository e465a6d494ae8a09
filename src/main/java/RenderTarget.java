/*
 * Declares what a renderer provides: rectangle intersection, background and scene drawing, angle,
 * offset, colour and layer settings, triangles, samples, flushing and clearing.
 */
import javax.microedition.lcdui.Graphics;

public interface RenderTarget {
    boolean intersects(int x1, int y1, int x2, int y2);
    void    drawBackground(Graphics g);
    void    drawScene(Graphics g);
    void    setAngle(int angle);
    void    setOffset(int x, int y);
    void    setColor(int color);
    void    fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3);
    void    writeSamples(short[] samples, int offset, int length);
    void    flush();
    void    setLayer(int layer);
    void    clear();
}

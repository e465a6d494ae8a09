/*
 * Draws a stylised tree as twelve triangles built from 36 vertices around its base point, six
 * reaching toward + height and six toward - height, with some vertices moved by two sway values.
 * update advances time and recomputes sway from two sine terms; paint rebuilds the vertices in
 * screen space around the projected base, rotates them by dir and draws them through MainCanvas,
 * while drawFilled rebuilds the same shape in world space and leaves projection to a RenderTarget.
 * Both share the vertices array, so each call fully overwrites what the other left.
 */
import javax.microedition.lcdui.Graphics;

public class Tree implements LevelObject {
    public int positionX;
    public int positionY;
    public int[] position;
    /**
     * Fixed at 8; sets the half-width of the side triangles, the height and the base of each sway
     * value.
     */
    public int size;
    /**
     * Two offsets recomputed by update; before the first update both read as 0 from the new array.
     */
    public int[] sway;
    public int[] periods;
    public int[] amplitudes;
    /**
     * 36 vertices read three at a time as twelve triangles; scratch data rewritten by paint and
     * drawFilled.
     */
    public int[][] vertices;
    /**
     * Running sum of deltaTime from update, the input to both sine terms.
     */
    public int time;

    public Tree(final int x, final int y) {
        this.size = 8;
        sway = new int[2];
        periods = new int[] { 500, 700 };
        // With size 8 both amplitudes are 2 after integer division: 280 / 100 and 200 / 100.
        amplitudes = new int[] { 35 * this.size / 100, 25 * this.size / 100 };
        positionX = x;
        positionY = y;
        // Returned by getPoints: base x, base y and size.
        position = new int[] { this.positionX, this.positionY, this.size };
        vertices = new int[36][2];
    }

    public void reset() {
        // After this, paint, drawFilled and update throw on the null sway or amplitudes, and
        // getPoints returns null.
        sway = null;
        periods = null;
        amplitudes = null;
        position = null;
    }

    public int[] getPoints() {
        return this.position;
    }

    @Override
    public void paint(final Graphics g, final int posTerX, final int posTerY, final int dir) {
        final int posX = this.positionX - posTerX;
        final int posY = this.positionY - posTerY;
        final int size = this.size;
        final int sin = FixedMath.sin(dir);
        final int cos = FixedMath.cos(dir);
        int sclX = (posX * cos - posY * sin >> 12) + Viewport.centerX;
        int sclY = (posX * sin + posY * cos >> 12) + Viewport.centerY;
        // With size 8: 8 * 7094 = 56752, / 2 = 28376, >> 12 gives a height of 6.
        final int height = size * 7094 / 2 >> 12;
        final int sway0 = this.sway[0];
        final int sway1 = this.sway[1];
        // Built unrotated in screen space around (sclX, sclY); the loop below then rotates the
        // whole shape. Screen y grows downward, so + height lies below the base.
        this.vertices[0][0] = sclX;
        this.vertices[0][1] = sclY;
        this.vertices[1][0] = sclX + size;
        this.vertices[1][1] = sclY;
        this.vertices[2][0] = sclX + (size >> 1);
        this.vertices[2][1] = sclY + height;
        // Sway vertices move sideways by sway and vertically by scale(sway); a sway of 18 gives
        // scale 10, so this vertex sits at (sclX + 18, sclY + 10).
        this.vertices[3][0] = sclX + sway0;
        this.vertices[3][1] = sclY + scale(sway0);
        this.vertices[4][0] = sclX + size;
        this.vertices[4][1] = sclY;
        this.vertices[5][0] = sclX + (size >> 1);
        this.vertices[5][1] = sclY + height;
        this.vertices[6][0] = sclX;
        this.vertices[6][1] = sclY;
        this.vertices[7][0] = sclX - size;
        this.vertices[7][1] = sclY;
        this.vertices[8][0] = sclX - (size >> 1);
        this.vertices[8][1] = sclY + height;
        this.vertices[9][0] = sclX - sway0;
        this.vertices[9][1] = sclY + scale(sway0);
        this.vertices[10][0] = sclX - size;
        this.vertices[10][1] = sclY;
        this.vertices[11][0] = sclX - (size >> 1);
        this.vertices[11][1] = sclY + height;
        this.vertices[12][0] = sclX;
        this.vertices[12][1] = sclY;
        this.vertices[13][0] = sclX + size;
        this.vertices[13][1] = sclY;
        this.vertices[14][0] = sclX + (size >> 1);
        this.vertices[14][1] = sclY - height;
        this.vertices[15][0] = sclX + sway0;
        this.vertices[15][1] = sclY - scale(sway0);
        this.vertices[16][0] = sclX + size;
        this.vertices[16][1] = sclY;
        this.vertices[17][0] = sclX + (size >> 1);
        this.vertices[17][1] = sclY - height;
        this.vertices[18][0] = sclX;
        this.vertices[18][1] = sclY;
        this.vertices[19][0] = sclX - size;
        this.vertices[19][1] = sclY;
        this.vertices[20][0] = sclX - (size >> 1);
        this.vertices[20][1] = sclY - height;
        this.vertices[21][0] = sclX - sway1;
        this.vertices[21][1] = sclY - scale(sway1);
        this.vertices[22][0] = sclX - size;
        this.vertices[22][1] = sclY;
        this.vertices[23][0] = sclX - (size >> 1);
        this.vertices[23][1] = sclY - height;
        this.vertices[24][0] = sclX;
        this.vertices[24][1] = sclY;
        this.vertices[25][0] = sclX + (size >> 1);
        this.vertices[25][1] = sclY + height;
        this.vertices[26][0] = sclX - (size >> 1);
        this.vertices[26][1] = sclY + height;
        // The two centre triangles use sway1 unscaled as a purely vertical offset, unlike the
        // sideways sway vertices above.
        this.vertices[27][0] = sclX;
        this.vertices[27][1] = sclY + sway1;
        this.vertices[28][0] = sclX + (size >> 1);
        this.vertices[28][1] = sclY + height;
        this.vertices[29][0] = sclX - (size >> 1);
        this.vertices[29][1] = sclY + height;
        this.vertices[30][0] = sclX;
        this.vertices[30][1] = sclY;
        this.vertices[31][0] = sclX - (size >> 1);
        this.vertices[31][1] = sclY - height;
        this.vertices[32][0] = sclX + (size >> 1);
        this.vertices[32][1] = sclY - height;
        this.vertices[33][0] = sclX;
        this.vertices[33][1] = sclY - sway1;
        this.vertices[34][0] = sclX - (size >> 1);
        this.vertices[34][1] = sclY - height;
        this.vertices[35][0] = sclX + (size >> 1);
        this.vertices[35][1] = sclY - height;
        // rotate every vertex around the projected base point
        for (int i = 0; i < this.vertices.length; ++i) {
            // Both new coordinates come from the unrotated pair, so they are held in locals before
            // either is stored; the shift floors, with no rounding term.
            final int rotX = ((this.vertices[i][0] - sclX) * cos - (this.vertices[i][1] - sclY) * sin >> 12) + sclX;
            final int rotY = ((this.vertices[i][0] - sclX) * sin + (this.vertices[i][1] - sclY) * cos >> 12) + sclY;
            this.vertices[i][0] = rotX;
            this.vertices[i][1] = rotY;
        }
        g.setColor(0);
        // Steps by 3 so vertices i, i + 1 and i + 2 form one triangle; 36 is a multiple of 3, so i
        // + 2 stays in range.
        for (int i = 0; i < this.vertices.length; i += 3) {
            MainCanvas.drawOnInstance(g, this.vertices[i][0], this.vertices[i][1], this.vertices[i + 1][0], this.vertices[i + 1][1], this.vertices[i + 2][0], this.vertices[i + 2][1]);
        }
    }

    /**
     * Ignores posTerX, posTerY and dir: vertices stay in world coordinates around (positionX,
     * positionY), and a target such as TriangleRenderer applies its own offset and rotation in
     * fillTriangle.
     */
    public void drawFilled(final RenderTarget g, final int posTerX, final int posTerY, final int dir) {
        final int aPosX = this.positionX;
        final int aPosY = this.positionY;
        final int aSize = this.size;
        int aSclX = aPosX;
        int aSclY = aPosY;
        final int height = aSize * 7094 / 2 >> 12;
        final int sway0 = this.sway[0];
        final int sway1 = this.sway[1];
        this.vertices[0][0] = aSclX;
        this.vertices[0][1] = aSclY;
        this.vertices[1][0] = aSclX + aSize;
        this.vertices[1][1] = aSclY;
        this.vertices[2][0] = aSclX + (aSize >> 1);
        this.vertices[2][1] = aSclY + height;
        this.vertices[3][0] = aSclX + sway0;
        this.vertices[3][1] = aSclY + scale(sway0);
        this.vertices[4][0] = aSclX + aSize;
        this.vertices[4][1] = aSclY;
        this.vertices[5][0] = aSclX + (aSize >> 1);
        this.vertices[5][1] = aSclY + height;
        this.vertices[6][0] = aSclX;
        this.vertices[6][1] = aSclY;
        this.vertices[7][0] = aSclX - aSize;
        this.vertices[7][1] = aSclY;
        this.vertices[8][0] = aSclX - (aSize >> 1);
        this.vertices[8][1] = aSclY + height;
        this.vertices[9][0] = aSclX - sway0;
        this.vertices[9][1] = aSclY + scale(sway0);
        this.vertices[10][0] = aSclX - aSize;
        this.vertices[10][1] = aSclY;
        this.vertices[11][0] = aSclX - (aSize >> 1);
        this.vertices[11][1] = aSclY + height;
        this.vertices[12][0] = aSclX;
        this.vertices[12][1] = aSclY;
        this.vertices[13][0] = aSclX + aSize;
        this.vertices[13][1] = aSclY;
        this.vertices[14][0] = aSclX + (aSize >> 1);
        this.vertices[14][1] = aSclY - height;
        this.vertices[15][0] = aSclX + sway0;
        this.vertices[15][1] = aSclY - scale(sway0);
        this.vertices[16][0] = aSclX + aSize;
        this.vertices[16][1] = aSclY;
        this.vertices[17][0] = aSclX + (aSize >> 1);
        this.vertices[17][1] = aSclY - height;
        this.vertices[18][0] = aSclX;
        this.vertices[18][1] = aSclY;
        this.vertices[19][0] = aSclX - aSize;
        this.vertices[19][1] = aSclY;
        this.vertices[20][0] = aSclX - (aSize >> 1);
        this.vertices[20][1] = aSclY - height;
        this.vertices[21][0] = aSclX - sway1;
        this.vertices[21][1] = aSclY - scale(sway1);
        this.vertices[22][0] = aSclX - aSize;
        this.vertices[22][1] = aSclY;
        this.vertices[23][0] = aSclX - (aSize >> 1);
        this.vertices[23][1] = aSclY - height;
        this.vertices[24][0] = aSclX;
        this.vertices[24][1] = aSclY;
        this.vertices[25][0] = aSclX + (aSize >> 1);
        this.vertices[25][1] = aSclY + height;
        this.vertices[26][0] = aSclX - (aSize >> 1);
        this.vertices[26][1] = aSclY + height;
        this.vertices[27][0] = aSclX;
        this.vertices[27][1] = aSclY + sway1;
        this.vertices[28][0] = aSclX + (aSize >> 1);
        this.vertices[28][1] = aSclY + height;
        this.vertices[29][0] = aSclX - (aSize >> 1);
        this.vertices[29][1] = aSclY + height;
        this.vertices[30][0] = aSclX;
        this.vertices[30][1] = aSclY;
        this.vertices[31][0] = aSclX - (aSize >> 1);
        this.vertices[31][1] = aSclY - height;
        this.vertices[32][0] = aSclX + (aSize >> 1);
        this.vertices[32][1] = aSclY - height;
        this.vertices[33][0] = aSclX;
        this.vertices[33][1] = aSclY - sway1;
        this.vertices[34][0] = aSclX - (aSize >> 1);
        this.vertices[34][1] = aSclY - height;
        this.vertices[35][0] = aSclX + (aSize >> 1);
        this.vertices[35][1] = aSclY - height;
        // Layer and colour are set before the triangles; TriangleRenderer ignores setLayer and
        // forwards the colour to its Graphics, which drawBackground must have set first.
        g.setLayer(0);
        g.setColor(0);
        for (int i = 0; i < this.vertices.length; i += 3) {
            g.fillTriangle(this.vertices[i][0], this.vertices[i][1], this.vertices[i + 1][0], this.vertices[i + 1][1], this.vertices[i + 2][0], this.vertices[i + 2][1]);
        }
    }

    @Override
    public void paintShadow(final Graphics g, final int posTerX, final int posTerY, final int dir) {
    }

    /**
     * Vertical offset for a sway vertex, two thirds of the 7094 / 2 factor used for height; 18
     * gives 18 * 7094 = 127692, / 3 = 42564, >> 12 = 10.
     */
    private int scale(final int value) {
        return value * 7094 / 3 >> 12;
    }

    @Override
    public void update(final int deltaTime) {
        this.time += deltaTime;
        for (int i = 0; i < this.sway.length; ++i) {
            // time / 3 and time / 5 make the two sways change at different rates. Each is 16 +
            // size / 4 (18 for size 8) plus amplitude * (sine >> 8) / 10, so a sine term of 0
            // gives 18.
            this.sway[0] = 16 + (this.size >> 2) + this.amplitudes[0] * (FixedMath.sin(this.time / 3) >> 8) / 10;
            this.sway[1] = 16 + (this.size >> 2) + this.amplitudes[1] * (FixedMath.sin(this.time / 5) >> 8) / 10;
        }
    }

    @Override
    public int getState() {
        // Always 0, and setState below ignores its argument, so a tree keeps no state.
        return 0;
    }

    @Override
    public void setState(final int state) {
    }
}

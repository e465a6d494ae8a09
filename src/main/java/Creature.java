/*
 * Builds four small world-space triangles below a point, tilted once by an angle chosen from the
 * constructor's h, and each frame projects them around the screen centre from the camera position
 * and angle. The constructor stores the position and calls init to fill points; paint projects one
 * triangle at a time through the six-entry buffer and draws the sprite only in state 0. After
 * reset nulls the arrays, paint throws and getPoints returns null.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Four triangles plus a sprite. State 0 draws the sprite, state 1 plays animation 93 in
 * paintShadow, and update moves to state 2 when that animation ends.
 */
public class Creature implements LevelObject {
    public int state;
    public int positionX;
    public int positionY;
    /**
     * Twelve world-space points read three at a time as four triangles; init fills them and paint
     * only reads them.
     */
    public int[][] points;
    public int[] position;
    /**
     * Scratch triangle as x1, y1, x2, y2, x3, y3, overwritten for each triangle in paint.
     */
    public int[] buffer;
    public int tilt;

    public Creature(final int x, final int y, final int h) {
        this.position = new int[3];
        this.positionX = x;
        this.positionY = y + 4;
        // The tilt sign is opposite to h: h = 20 gives -32, h = -20 gives 32, and any h from -13
        // to 13 gives 0.
        if (h > 13) {
            this.tilt = -32;
        }
        else if (h < -13) {
            this.tilt = 32;
        }
        else {
            this.tilt = 0;
        }
        this.position[0] = this.positionX;
        this.position[1] = this.positionY;
        this.position[2] = 12;
        // Runs last because init builds the points around positionX and positionY and rotates them
        // by tilt.
        this.init();
    }

    public void reset() {
        this.points = null;
        this.buffer = null;
        this.position = null;
    }

    public int[] getPoints() {
        return this.position;
    }

    @Override
    public void paint(final Graphics g, final int camX, final int camY, final int angle) {
        final int aPosX = this.positionX - camX;
        final int aPosY = this.positionY - camY;
        final int sin = FixedMath.sin(angle);
        final int cos = FixedMath.cos(angle);
        // Sprite anchor: the camera-relative position rotated by angle, with >> 12 dividing the
        // sin and cos products by 4096, then moved to the screen centre.
        final int sclX = (aPosX * cos - aPosY * sin >> 12) + Viewport.centerX;
        final int sclY = (aPosX * sin + aPosY * cos >> 12) + Viewport.centerY;
        g.setColor(1978390);
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < this.buffer.length; j += 2) {
                // j / 2 picks point 0, 1 or 2 of triangle i, so triangle i reads points[3i] to
                // points[3i + 2]; i = 2, j = 4 reads points[8].
                this.buffer[j] = this.points[i * 3 + j / 2][0];
                this.buffer[j + 1] = this.points[i * 3 + j / 2][1];
            }
            // translate to the view origin and rotate with rounding
            for (int j = 0; j < this.buffer.length; j += 2) {
                this.buffer[j] -= camX;
                this.buffer[j + 1] -= camY;
                // + 2048 rounds the >> 12 to nearest, where the anchor above floors, so triangles
                // and sprite may differ by a pixel.
                final int rotX = (this.buffer[j] * cos - this.buffer[j + 1] * sin + 2048 >> 12) + Viewport.centerX;
                final int rotY = (this.buffer[j] * sin + this.buffer[j + 1] * cos + 2048 >> 12) + Viewport.centerY;
                this.buffer[j] = rotX;
                this.buffer[j + 1] = rotY;
            }
            MainCanvas.drawOnInstance(g, this.buffer[0], this.buffer[1], this.buffer[2], this.buffer[3], this.buffer[4], this.buffer[5]);
        }
        if (this.state != 0) {
            return;
        }
        MainCanvas.creatureSprites[0].draw(g, sclX, sclY, 0);
    }

    @Override
    public void paintShadow(final Graphics g, final int camX, final int camY, final int angle) {
        if (this.state != 1) {
            return;
        }
        final int aPosX = this.positionX - camX;
        final int aPosY = this.positionY - camY;
        final int sin = FixedMath.sin(angle);
        final int cos = FixedMath.cos(angle);
        final int sclX = (aPosX * cos - aPosY * sin >> 12) + Viewport.centerX;
        final int sclY = (aPosX * sin + aPosY * cos >> 12) + Viewport.centerY;
        g.setColor(1978390);
        MainCanvas.getInstance().drawSpriteFrame(g, MainCanvas.creatureSprites, 93, sclX, sclY, 0);
    }

    private void init() {
        final int aPosX = this.positionX;
        final int aPosY = this.positionY;
        final int aSize = 12;
        // With aSize 12 the offsets are 6, 3 and 1: the first two triangles span x - 6 to x + 6
        // and y + 12 to y + 15, the last two a strip from x - 1 to x + 1 and y + 15 to y + 28.
        this.points = new int[][] { { aPosX - (aSize >> 1), aPosY + aSize + (aSize >> 2) }, { aPosX - (aSize >> 2), aPosY + aSize }, { aPosX + (aSize >> 1), aPosY + aSize + (aSize >> 2) }, { aPosX + (aSize >> 2), aPosY + aSize }, { aPosX - (aSize >> 2), aPosY + aSize }, { aPosX + (aSize >> 1), aPosY + aSize + (aSize >> 2) }, { aPosX - (aSize >> 3), aPosY + aSize + (aSize >> 2) }, { aPosX - (aSize >> 3), aPosY + aSize + (aSize >> 1) + 10 }, { aPosX + (aSize >> 3), aPosY + aSize + (aSize >> 1) + 10 }, { aPosX - (aSize >> 3), aPosY + aSize + (aSize >> 2) }, { aPosX + (aSize >> 3), aPosY + aSize + (aSize >> 2) }, { aPosX + (aSize >> 3), aPosY + aSize + (aSize >> 1) + 10 } };
        this.buffer = new int[6];
        final int sin = FixedMath.sin(this.tilt);
        final int cos = FixedMath.cos(this.tilt);
        for (int i = 0; i < this.points.length; ++i) {
            // Both lines read the untilted point, which is overwritten only afterwards; the result
            // stays in world space, rotated about the position.
            final int sclX = (this.points[i][0] - this.positionX) * cos - (this.points[i][1] - this.positionY) * sin >> 12;
            final int sclY = (this.points[i][0] - this.positionX) * sin + (this.points[i][1] - this.positionY) * cos >> 12;
            this.points[i][0] = sclX + this.positionX;
            this.points[i][1] = sclY + this.positionY;
        }
    }

    @Override
    public void update(final int deltaTime) {
        if (this.state != 1) {
            return;
        }
        // While updateTimer returns true the state stays 1. After that the animation is reset
        // and state 2 is set, in which update and paintShadow do nothing.
        if (MainCanvas.getInstance().updateTimer(93, deltaTime)) {
            return;
        }
        MainCanvas.getInstance().startTransition(93, 2048 + 1, 0);
        this.state = 2;
    }

    @Override
    public int getState() {
        return this.state;
    }

    @Override
    public void setState(final int state) {
        this.state = state;
    }
}

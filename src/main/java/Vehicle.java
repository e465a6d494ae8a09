/*
 * A level object drawn as triangles and circles from four static tables, which buildShapes copies
 * into per-instance arrays. update animates parts by rotating parts of the body and hub tables
 * about fixed pivots. In state 0 a part swings in place. In state 1 the object moves along an arc
 * for 1000 ms, then switches to state 2. paint draws only in state 0 and paintShadow only in state
 * 1; both go through drawShape, which rotates everything by the view angle.
 */
import javax.microedition.lcdui.Graphics;

public class Vehicle implements LevelObject {
    public static final int[] shapeWeights = {0, 1, 2, 3, 2, 3, 2, 1, 0};
    /**
     * Each group of six ints is one triangle of three x, y points; rotatePart reads fixed parts of
     * it.
     */
    private static final int[] bodyPoints = {2, 10, 2, 14, 20, 12, 2, 14, 22, 14, 22, 10, 46, 10, 46, 14, 28, 12, 26, 10, 46, 14, 26, 14, 32, 40, 26, 40, 24, 24, 32, 36, 28, 38, 28, 33, 33, 22, 30, 37, 22, 22, 16, 40, 22, 40, 24, 24, 16, 36, 20, 38, 20, 33, 15, 22, 18, 37, 26, 22};
    private static final int[] shellPoints = {15, 22, 17, 6, 24, 14, 33, 22, 31, 6, 24, 14, 22, 1, 22, -14, 25, 1, 25, 1, 26, -14, 26, 1, 22, 1, 24, 1, 19, -11, 24, 1, 26, 1, 29, -11};
    /**
     * Triples of x, y, diameter; drawShape centres each circle on x, y.
     */
    private static final int[] hubCircles = {2, 12, 4, 5, 10, 2, 43, 10, 2, 46, 12, 4, 16, 38, 4, 32, 38, 4};
    private static final int[] lampCircles = {24, 7, 14, 24, 21, 18, 22, 6, 2, 26, 6, 2, 24, 10, 2};
    public int x;
    public int y;
    public int swing;
    public int swing2;
    public int time;
    public int state = 0;
    public int ticks = 0;
    public int pulse = 0;
    public int glow = 0;
    public int[] polyA;
    public int[] circlesA;
    public int[] polyB;
    public int[] circlesB;
    public int elapsed;
    public int baseX;
    public int baseY;
    /**
     * Holds x, y - 24 and 10; getPoints hands out this array itself, not a copy.
     */
    public int[] position = new int[3];

    public Vehicle(int x, int y) {
        this.x = x;
        this.y = y + 3;
        this.position[0] = this.x;
        this.position[1] = this.y - 24;
        this.position[2] = 10;
        buildShapes();
    }

    /**
     * Drops all arrays. buildShapes rebuilds the shape arrays but not position; paint or update
     * before buildShapes throws NullPointerException.
     */
    @Override
    public void reset() {
        this.polyA = null;
        this.circlesA = null;
        this.polyB = null;
        this.circlesB = null;
        this.position = null;
    }

    @Override
    public int[] getPoints() {
        return this.position;
    }

    @Override
    public void paint(Graphics graphics, int cameraX, int cameraY, int angle) {
        if (this.state == 0) {
            drawShape(graphics, cameraX, cameraY, angle);
        }
    }

    // Rotates every point by the view angle in 12-bit fixed point and draws the shapes.
    public void drawShape(Graphics graphics, int cameraX, int cameraY, int angle) {
        // The shapes' local origin is offset from (x, y) by -18 horizontally and -44 vertically.
        int left = this.x - 18;
        int top = (this.y - 48) + 4;
        int dx = left - cameraX;
        int dy = top - cameraY;
        int sin = FixedMath.sin(angle);
        int cos = FixedMath.cos(angle);
        // The shift by 12 means sin and cos are scaled by 4096. Adding 2048 first rounds to the
        // nearest pixel instead of truncating.
        int originX = ((((dx * cos) - (dy * sin)) + 2048) >> 12) + Viewport.centerX;
        int originY = ((((dx * sin) + (dy * cos)) + 2048) >> 12) + Viewport.centerY;
        graphics.setColor(2766666);
        // Six ints per step: the three rotated vertices of one triangle go to
        // MainCanvas.drawOnInstance. polyA is drawn first, then polyB, then the circles, so later
        // shapes cover earlier ones.
        for (int i = 0; i < this.polyA.length; i += 6) {
            MainCanvas.drawOnInstance(graphics, ((((this.polyA[i] * cos) - (this.polyA[i + 1] * sin)) + 2048) >> 12) + originX, ((((this.polyA[i] * sin) + (this.polyA[i + 1] * cos)) + 2048) >> 12) + originY, ((((this.polyA[i + 2] * cos) - (this.polyA[i + 3] * sin)) + 2048) >> 12) + originX, ((((this.polyA[i + 2] * sin) + (this.polyA[i + 3] * cos)) + 2048) >> 12) + originY, ((((this.polyA[i + 4] * cos) - (this.polyA[i + 5] * sin)) + 2048) >> 12) + originX, ((((this.polyA[i + 4] * sin) + (this.polyA[i + 5] * cos)) + 2048) >> 12) + originY);
        }
        for (int i = 0; i < this.polyB.length; i += 6) {
            MainCanvas.drawOnInstance(graphics, ((((this.polyB[i] * cos) - (this.polyB[i + 1] * sin)) + 2048) >> 12) + originX, ((((this.polyB[i] * sin) + (this.polyB[i + 1] * cos)) + 2048) >> 12) + originY, ((((this.polyB[i + 2] * cos) - (this.polyB[i + 3] * sin)) + 2048) >> 12) + originX, ((((this.polyB[i + 2] * sin) + (this.polyB[i + 3] * cos)) + 2048) >> 12) + originY, ((((this.polyB[i + 4] * cos) - (this.polyB[i + 5] * sin)) + 2048) >> 12) + originX, ((((this.polyB[i + 4] * sin) + (this.polyB[i + 5] * cos)) + 2048) >> 12) + originY);
        }
        for (int i = 0; i < this.circlesA.length; i += 3) {
            // The first two circles use the body colour; from the third circle (i = 6) on, the
            // second colour is used.
            if (i >= 6) {
                graphics.setColor(16777215);
            }
            int centerX = (((this.circlesA[i] * cos) - (this.circlesA[i + 1] * sin)) + 2048 >> 12) + originX;
            int centerY = (((this.circlesA[i] * sin) + (this.circlesA[i + 1] * cos)) + 2048 >> 12) + originY;
            graphics.fillArc(centerX - (this.circlesA[i + 2] >> 1), centerY - (this.circlesA[i + 2] >> 1), this.circlesA[i + 2], this.circlesA[i + 2], 0, 360);
        }
        // Resets the colour, which the previous loop may have left on the second colour.
        graphics.setColor(2766666);
        for (int i = 0; i < this.circlesB.length; i += 3) {
            int centerX = (((this.circlesB[i] * cos) - (this.circlesB[i + 1] * sin)) + 2048 >> 12) + originX;
            int centerY = (((this.circlesB[i] * sin) + (this.circlesB[i + 1] * cos)) + 2048 >> 12) + originY;
            graphics.fillArc(centerX - (this.circlesB[i + 2] >> 1), centerY - (this.circlesB[i + 2] >> 1), this.circlesB[i + 2], this.circlesB[i + 2], 0, 360);
        }
    }

    @Override
    public void update(int delta) {
        this.time += delta;
        if (this.state == 0) {
            this.swing = (FixedMath.sinRaw(this.time >> 3, false) * 30) >> 12;
            this.baseX = this.x;
            this.baseY = this.y;
            // baseX and baseY follow the position while idle; setState(1) records them again as
            // the arc's start.
            rotatePart(-this.swing, 2);
        } else if (this.state == 1) {
            this.elapsed += delta;
            if (this.elapsed < 1000) {
                // Example: delta 32 moves x by (32 >> 4) * 5 = 10.
                this.x += (delta >> 4) * 5;
                int step = (this.x - this.baseX) >> 3;
                // step = (x - baseX) / 8 gives offsets 0, -6, 0 and 24 for step 0, 2, 5 and 8. y
                // rises above baseY and comes back to it after 40 units along x.
                this.y = this.baseY + (step * (step - 5));
                this.swing = 10 + ((FixedMath.sinRaw(this.elapsed / 20, false) * 10) >> 12);
                this.swing2 = 10 + ((FixedMath.sinRaw(this.elapsed / 20, false) * 10) >> 12);
                // Parts 1 and 2 turn in opposite directions, and so do parts 3 and 4.
                rotatePart(this.swing, 2);
                rotatePart(-this.swing, 1);
                rotatePart(this.swing2, 4);
                rotatePart(-this.swing2, 3);
                return;
            }
            // elapsed is not cleared by setState, so the 1000 ms counts all time spent in state 1.
            // The update that crosses the limit only changes state.
            this.state = 2;
        }
    }

    /**
     * Each part picks a pivot and ranges of the tables: pointStart and triangleCount in
     * bodyPoints, and circleStart and circleCount in hubCircles. Example: part 2 rotates
     * bodyPoints indices 0 to 11 (two triangles) and circles 0 to 5 about (20, 12). Any other part
     * number leaves both counts 0 and changes nothing.
     */
    public void rotatePart(int angle, int part) {
        int sinRaw = FixedMath.sinRaw(angle, false);
        int cosRaw = FixedMath.cosRaw(angle, false);
        int pivotX = 0;
        int pivotY = 0;
        int pointStart = 0;
        int triangleCount = 0;
        int circleStart = 0;
        int circleCount = 0;
        switch (part) {
            case 1:
                pivotX = 28;
                pivotY = 12;
                pointStart = 12;
                triangleCount = 2;
                circleStart = 6;
                circleCount = 2;
                break;
            case 2:
                pivotX = 20;
                pivotY = 12;
                pointStart = 0;
                triangleCount = 2;
                circleStart = 0;
                circleCount = 2;
                break;
            case 3:
                pivotX = 22;
                pivotY = 24;
                pointStart = 24;
                triangleCount = 3;
                circleStart = 15;
                circleCount = 1;
                break;
            case 4:
                pivotX = 22;
                pivotY = 24;
                pointStart = 42;
                triangleCount = 3;
                circleStart = 12;
                circleCount = 1;
                break;
            default:
                break;
        }
        for (int i = pointStart; i < pointStart + (triangleCount * 6); i += 2) {
            int rotatedX = ((((bodyPoints[i] - pivotX) * cosRaw) - ((bodyPoints[i + 1] - pivotY) * sinRaw)) + 2048 >> 12) + pivotX;
            int rotatedY = ((((bodyPoints[i] - pivotX) * sinRaw) + ((bodyPoints[i + 1] - pivotY) * cosRaw)) + 2048 >> 12) + pivotY;
            this.polyB[i] = rotatedX;
            this.polyB[i + 1] = rotatedY;
        }
        // Only centres are rotated; the diameter at i + 2 keeps its copied value.
        for (int i = circleStart; i < circleStart + (circleCount * 3); i += 3) {
            int rotatedX = ((((hubCircles[i] - pivotX) * cosRaw) - ((hubCircles[i + 1] - pivotY) * sinRaw)) + 2048 >> 12) + pivotX;
            int rotatedY = ((((hubCircles[i] - pivotX) * sinRaw) + ((hubCircles[i + 1] - pivotY) * cosRaw)) + 2048 >> 12) + pivotY;
            this.circlesB[i] = rotatedX;
            this.circlesB[i + 1] = rotatedY;
        }
    }

    /**
     * Part 1 gets its starting pose of 40 here; state 0 only moves part 2, so part 1 keeps this
     * pose until state 1.
     */
    public void buildShapes() {
        this.polyA = new int[shellPoints.length];
        this.circlesA = new int[lampCircles.length];
        this.polyB = new int[bodyPoints.length];
        this.circlesB = new int[hubCircles.length];
        System.arraycopy(shellPoints, 0, this.polyA, 0, shellPoints.length);
        System.arraycopy(lampCircles, 0, this.circlesA, 0, lampCircles.length);
        System.arraycopy(bodyPoints, 0, this.polyB, 0, bodyPoints.length);
        System.arraycopy(hubCircles, 0, this.circlesB, 0, hubCircles.length);
        rotatePart(40, 1);
    }

    public int getState() {
        return this.state;
    }

    /**
     * Entering state 1 records the start point of the arc in update.
     */
    public void setState(int state) {
        this.state = state;
        if (state == 1) {
            this.baseX = this.x;
            this.baseY = this.y;
        }
    }

    @Override
    public void paintShadow(Graphics graphics, int cameraX, int cameraY, int angle) {
        if (this.state == 1) {
            drawShape(graphics, cameraX, cameraY, angle);
        }
    }
}

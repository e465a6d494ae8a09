/*
 * Holds one world-space shape made of filled triangles and filled circles, taken from constant
 * coordinate tables by kind, and paints it rotated around a camera. After construction,
 * chooseShape must run once: it shifts the position by a per-kind offset, picks the tables (or
 * builds a width-by-height rectangle for kind 12) and computes the bounding box. draw then passes
 * that box to the GameCallback's testArea, turns the offset from the camera into screen
 * coordinates with FixedMath sine and cosine, and paints triangles through
 * MainCanvas.drawOnInstance and then circles through fillArc. A stamp passed to draw keeps the
 * shape from being painted twice for the same stamp.
 */
import javax.microedition.lcdui.Graphics;

public class ShapeSprite {
    private int posX;
    private int posY;
    private int depth;
    private int color;
    private int kind;
    private int width;
    private int height;
    /**
     * Axis-aligned box {minX, minY, width, height} in world coordinates, set only by
     * computeBounds, so it stays null until chooseShape has run.
     */
    private int[] bounds;
    /**
     * Stamp of the latest draw call; it starts at 0, so a first draw with stamp 0 is skipped.
     */
    private int lastStamp;
    /**
     * Flat triples (x, y, radius) measured from the shifted position; null when the kind has no
     * circles.
     */
    private int[] circles;
    /**
     * Flat groups of six ints, one triangle each as three (x, y) vertices measured from the
     * shifted position; null when the kind has no triangles.
     */
    private int[] lines;
    /**
     * Used only by draw, where its testArea answer decides whether anything is painted.
     */
    private GameCallback viewport;
    private static final int[] type1Lines;
    private static final int[] type3Lines;
    private static final int[] type4Lines;
    private static final int[] type5Lines;
    private static final int[] type8Lines;
    private static final int[] type9Lines;
    private static final int[] type6Lines;
    private static final int[] type7Lines;
    private static final int[] type10Lines;
    private static final int[] type11Lines;
    private static final int[] type15Lines;
    private static final int[] spareLines;
    private static final int[] type2Circles;
    private static final int[] type3Circles;
    private static final int[] type4Circles;
    private static final int[] type5Circles;
    private static final int[] type15Circles;
    private static final int[] type0Circles;

    /**
     * Used for the table-based kinds; width and height stay 0 here, and only kind 12 reads them.
     * It sets no shape, so chooseShape must follow before draw or getBounds.
     */
    public ShapeSprite(GameCallback viewport, int posX, int posY, int depth, int color, int kind) {
        this.posX = posX;
        this.posY = posY;
        this.depth = depth;
        this.color = color;
        this.kind = kind;
        this.viewport = viewport;
    }

    /**
     * Used for kind 12, whose rectangle and bounds are built from width and height; depth stays 0
     * here.
     */
    public ShapeSprite(GameCallback viewport, int posX, int posY, int width, int height, int color, int kind) {
        this.posX = posX;
        this.posY = posY;
        this.width = width;
        this.height = height;
        this.kind = kind;
        this.color = color;
        this.viewport = viewport;
    }

    /**
     * Paints the shape for a camera at (x, y) turned by angle. It skips the shape when the stamp
     * repeats or when testArea rejects the bounding box. bounds is read without a null check, so
     * chooseShape must have run first.
     */
    public void draw(Graphics graphicsContext, int x, int y, int angle, int stamp) {
        // A call whose stamp equals the previous call's draws nothing. Only a change of stamp lets
        // the shape redraw.
        if (stamp == this.lastStamp) {
            return;
        } else {
            this.lastStamp = stamp;
            // The box goes in as its corners (minX, minY) and (minX + width, minY + height), in
            // unrotated world space, together with the camera. A false answer still leaves
            // lastStamp updated, so the same stamp stays skipped afterwards.
            if (!this.viewport.testArea(this.bounds[0], this.bounds[1], this.bounds[0] + this.bounds[2], this.bounds[1] + this.bounds[3], x, y, angle)) {
                return;
            } else {
                // Offset of the shape's origin from the camera, before rotation.
                int cx = this.posX;
                int cy = this.posY;
                cx -= x;
                cy -= y;
                // Sine and cosine are treated as scaled by 4096, which is why each product is
                // shifted right by 12.
                int sin_a = FixedMath.sin(angle);
                int cos_a = FixedMath.cos(angle);
                // rotate the offset by the view angle (12-bit fixed point) and move it to the screen centre
                int screenX = (cx * cos_a - cy * sin_a + 2048 >> 12) + Viewport.centerX;
                // Shift binds looser than addition, so 2048 is added to the whole sum before the
                // shift, rounding to the nearest unit. For example, with cos 4096, sin 0 and cx
                // 100, the result is (409600 + 2048) >> 12 = 100.
                int screenY = (cx * sin_a + cy * cos_a + 2048 >> 12) + Viewport.centerY;
                graphicsContext.setColor(this.color);
                int pointX;
                int pointY;
                int k;
                // Triangles are painted first, so the circles painted below cover them where the
                // two overlap.
                if (this.lines != null) {
                    // Kinds 13 and 14 share the tables of kinds 4 and 5 but replace the
                    // constructor color with fixed colors, one set for the triangles and another
                    // for the circles.
                    if (this.kind == 13 || this.kind == 14) {
                        graphicsContext.setColor(13011563);
                    }

                    // Kind 15 also ignores the constructor color for its triangles.
                    if (this.kind == 15) {
                        graphicsContext.setColor(13839622);
                    }

                    // Steps one triangle at a time, so lines.length must be a multiple of 6 or the
                    // reads run past the end and throw.
                    for(k = 0; k < this.lines.length; k += 6) {
                        // k == 30 is where the sixth triangle starts, so for kinds 13 and 14 every
                        // triangle from the sixth on uses the second color.
                        if ((this.kind == 13 || this.kind == 14) && k == 30) {
                            graphicsContext.setColor(9731361);
                        }

                        if (this.kind == 15) {
                            // Across the ten triangles of type15Lines, the first four keep the
                            // first color, the fifth to eighth take the second, and the ninth and
                            // tenth take the third.
                            if (k == 24) {
                                graphicsContext.setColor(10949632);
                            } else if (k == 48) {
                                graphicsContext.setColor(1990154);
                            }
                        }

                        // Each vertex is rotated by the same sine and cosine around the shifted
                        // position, then placed relative to screenX and screenY, so the shape
                        // turns about that origin.
                        pointX = this.lines[k];
                        pointY = this.lines[k + 1];
                        // The vertex reads are assigned inside the argument list. Java evaluates
                        // arguments left to right, so each x assignment lands before the y
                        // expression that follows it reads pointY. Reordering these arguments would
                        // pair the wrong coordinates.
                        MainCanvas.drawOnInstance(graphicsContext, (pointX * cos_a - pointY * sin_a + 2048 >> 12) + screenX, (pointX * sin_a + pointY * cos_a + 2048 >> 12) + screenY, ((pointX = this.lines[k + 2]) * cos_a - (pointY = this.lines[k + 3]) * sin_a + 2048 >> 12) + screenX, (pointX * sin_a + pointY * cos_a + 2048 >> 12) + screenY, ((pointX = this.lines[k + 4]) * cos_a - (pointY = this.lines[k + 5]) * sin_a + 2048 >> 12) + screenX, (pointX * sin_a + pointY * cos_a + 2048 >> 12) + screenY);
                    }
                }

                if (this.circles != null) {
                    if (this.kind == 13 || this.kind == 14) {
                        graphicsContext.setColor(10840386);
                    }

                    if (this.kind == 15) {
                        graphicsContext.setColor(12716800);
                    }

                    // Steps by three, so circles.length must be a multiple of 3.
                    for(k = 0; k < this.circles.length; k += 3) {
                        // Centers are rotated like triangle vertices but without the 2048 term, so
                        // the shift rounds down instead of to the nearest unit. Radii are neither
                        // scaled nor rotated.
                        pointX = (this.circles[k] * cos_a - this.circles[k + 1] * sin_a >> 12) + screenX;
                        pointY = (this.circles[k] * sin_a + this.circles[k + 1] * cos_a >> 12) + screenY;
                        int radius = this.circles[k + 2];
                        radius = radius * 100 / 100;
                        // fillArc gets the 2r square around the center and a sweep of 0 to 360
                        // degrees, which fills a whole disc. For example, radius 14 at (50, 60)
                        // fills the square that starts at (36, 46) and is 28 wide.
                        graphicsContext.fillArc(pointX - radius, pointY - radius, radius * 2, radius * 2, 0, 360);
                    }

                }
            }
        }
    }

    /**
     * Must run once per sprite, between construction and draw. Each call subtracts the kind's
     * offset from posX and posY again and then rebuilds the bounds from the new position. A kind
     * with no case leaves both arrays null, so draw paints nothing for it.
     */
    public void chooseShape() {
        switch(this.kind) {
            case 0:
                // Each offset moves posX and posY from the given position to the origin the table
                // coordinates are measured from. For example, kind 3 built at (200, 300) ends at
                // (142, 219).
                this.posY -= 92;
                this.circles = type0Circles;
                break;
            case 1:
                this.posY -= 38;
                this.lines = type1Lines;
                break;
            case 2:
                this.posX -= 65;
                this.posY -= 104;
                this.circles = type2Circles;
                break;
            case 3:
                this.posX -= 58;
                this.posY -= 81;
                this.lines = type3Lines;
                this.circles = type3Circles;
                break;
            // Kinds 13 and 14 reuse the geometry of kinds 4 and 5 and differ only in the colors
            // draw picks.
            case 4:
            case 13:
                this.posX -= 73;
                this.posY -= 175;
                this.lines = type4Lines;
                this.circles = type4Circles;
                break;
            case 5:
            case 14:
                this.posX -= 73;
                this.posY -= 175;
                this.lines = type5Lines;
                this.circles = type5Circles;
                break;
            case 6:
                this.posX -= 30;
                this.posY -= 85;
                this.lines = type6Lines;
                break;
            case 7:
                this.posX -= 40;
                this.posY -= 63;
                this.lines = type7Lines;
                break;
            case 8:
                this.posX -= 56;
                this.posY -= 170;
                this.lines = type8Lines;
                break;
            case 9:
                this.posX -= 56;
                this.posY -= 170;
                this.lines = type9Lines;
                break;
            case 10:
                this.posX -= 37;
                this.posY -= 285;
                this.lines = type10Lines;
                break;
            case 11:
                this.posX -= 37;
                this.posY -= 236;
                this.lines = type11Lines;
                break;
            case 12:
                // rectangle of width x height built from four triangles
                this.lines = new int[24];
                // The new array starts as all zeros, so only the width and height slots need
                // setting. The triangles are (0,0),(w,0),(0,h); (0,h),(w,0),(w,h);
                // (0,0),(w,0),(w,h); and (0,h),(0,0),(w,h). These split the rectangle along both
                // diagonals and cover it twice. Kind 12 keeps its position unshifted.
                this.lines[2] = this.width;
                this.lines[5] = this.height;
                this.lines[7] = this.height;
                this.lines[8] = this.width;
                this.lines[10] = this.width;
                this.lines[11] = this.height;
                this.lines[14] = this.width;
                this.lines[16] = this.width;
                this.lines[17] = this.height;
                this.lines[19] = this.height;
                this.lines[22] = this.width;
                this.lines[23] = this.height;
                break;
            case 15:
                this.posY -= 113;
                this.lines = type15Lines;
                this.circles = type15Circles;
        }

        // Runs for every kind, including kinds with no case, after the arrays are set.
        this.computeBounds();
    }

    /**
     * Returns the live array rather than a copy, so a caller that writes into it changes what draw
     * passes to testArea. It is null before chooseShape.
     */
    public int[] getBounds() {
        return this.bounds;
    }

    /**
     * Builds the box in world coordinates after the chooseShape shift, from the triangle vertices
     * and the full extent of each circle.
     */
    private void computeBounds() {
        if (this.kind == 12) {
            // Kind 12 takes width and height as given, while the other kinds use the inclusive
            // pixel count computed below.
            this.bounds = new int[]{this.posX, this.posY, this.width, this.height};
        } else {
            // Starting at the opposite extremes lets the first vertex or circle set both ends of
            // each range.
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            int k;
            int x0;
            int y0;
            int x1;
            int y1;
            int x2;
            int y2;
            if (this.lines != null) {
                for(k = 0; k < this.lines.length; k += 6) {
                    // All three vertices of each triangle widen the box. No rotation is applied,
                    // so the box stays in unrotated world space.
                    x0 = this.lines[k] + this.posX;
                    y0 = this.lines[k + 1] + this.posY;
                    x1 = this.lines[k + 2] + this.posX;
                    y1 = this.lines[k + 3] + this.posY;
                    x2 = this.lines[k + 4] + this.posX;
                    y2 = this.lines[k + 5] + this.posY;
                    minX = Math.min(minX, x0);
                    maxX = Math.max(maxX, x0);
                    minY = Math.min(minY, y0);
                    maxY = Math.max(maxY, y0);
                    minX = Math.min(minX, x1);
                    maxX = Math.max(maxX, x1);
                    minY = Math.min(minY, y1);
                    maxY = Math.max(maxY, y1);
                    minX = Math.min(minX, x2);
                    maxX = Math.max(maxX, x2);
                    minY = Math.min(minY, y2);
                    maxY = Math.max(maxY, y2);
                }
            }

            if (this.circles != null) {
                for(k = 0; k < this.circles.length; k += 3) {
                    x0 = this.circles[k] + this.posX;
                    y0 = this.circles[k + 1] + this.posY;
                    int radius = this.circles[k + 2];
                    // A circle reaches one radius past its center on each side. For example,
                    // center x 45 with radius 30 spans 15 to 75.
                    minX = Math.min(minX, x0 - radius);
                    maxX = Math.max(maxX, x0 + radius);
                    minY = Math.min(minY, y0 - radius);
                    maxY = Math.max(maxY, y0 + radius);
                }
            }

            // Width and height count both end pixels. For example, minX 10 and maxX 20 give a
            // width of 11.
            this.bounds = new int[]{minX, minY, maxX - minX + 1, maxY - minY + 1};
        }
    }

    static {
        // Shape tables, each used by one kind or shared by two. Line tables hold six ints per
        // triangle and circle tables three per circle, in the same units as posX and posY and
        // measured from the shifted position.
        type1Lines = new int[]{30, -53, 18, -33, 60, -47, 40, -29, 28, -9, 70, -22, 50, -5, 38, 14, 80, -2, -1, -37, 9, -13, 30, -53, 9, -13, 19, 10, 40, -29, 19, 10, 29, 34, 50, -5, -30, -53, -18, -33, -60, -47, -40, -29, -28, -9, -70, -22, -50, -5, -38, 14, -80, -2, 1, -37, -9, -13, -30, -53, -9, -13, -19, 10, -40, -29, -19, 10, -29, 34, -50, -5, 31, 35, -31, 35, 0, -36};
        type3Lines = new int[]{58, 102, 10, 62, 10, 82, 60, 92, 58, 102, 10, 62, 62, 102, 110, 62, 110, 82, 60, 92, 62, 102, 110, 62, 45, 79, 35, 39, 15, 39, 65, 97, 45, 84, 35, 39, 60, 104, 55, 14, 35, 14, 75, 79, 85, 39, 105, 39, 55, 97, 75, 84, 85, 39, 60, 104, 65, 14, 85, 14, 60, 202, 70, 202, 55, 52, 65, 52, 70, 202, 55, 52};
        type4Lines = new int[]{71, 174, 71, 132, 62, 144, 56, 101, 71, 132, 64, 58, 71, 60, 66, 112, 64, 58, 71, 132, 56, 101, 62, 144, 94, 173, 71, 174, 71, 132, 61, 42, 25, 42, 68, 60, 5, 50, 34, 24, 34, 44, 61, 42, 31, 44, 34, 24, 1, 24, 5, 50, 34, 24, 82, 44, 114, 59, 68, 60, 131, 80, 116, 42, 106, 59, 82, 44, 106, 59, 116, 42, 145, 59, 131, 80, 116, 42, 82, 43, 68, 60, 61, 42, 47, 24, 65, 21, 61, 44, 44, 2, 49, 26, 65, 21, 28, 20, 44, 2, 54, 28, 80, 59, 55, 55, 65, 21, 102, 31, 85, 21, 78, 47, 115, 15, 98, 33, 85, 21, 115, 36, 115, 15, 93, 34, 61, 57, 82, 60, 85, 21, 102, 59, 116, 42, 145, 59, 106, 59, 131, 80, 145, 59, 1, 24, 34, 24, 34, 45, 1, 24, 5, 50, 32, 44};
        type5Lines = new int[]{71, 174, 71, 132, 80, 144, 86, 101, 71, 132, 78, 58, 71, 60, 76, 112, 78, 58, 71, 132, 86, 101, 80, 144, 48, 173, 71, 174, 71, 132, 81, 42, 117, 42, 74, 60, 137, 50, 108, 24, 108, 44, 81, 42, 111, 44, 108, 24, 141, 24, 137, 50, 108, 24, 60, 44, 28, 59, 74, 60, 11, 80, 26, 42, 36, 59, 60, 44, 36, 59, 26, 42, -3, 59, 11, 80, 26, 42, 60, 43, 74, 60, 81, 42, 95, 24, 77, 21, 81, 44, 98, 2, 93, 26, 77, 21, 114, 20, 98, 2, 88, 28, 62, 59, 87, 55, 77, 21, 40, 31, 57, 21, 64, 47, 27, 15, 44, 33, 57, 21, 27, 36, 27, 15, 49, 34, 81, 57, 60, 60, 57, 21, 40, 59, 26, 42, -3, 59, 36, 59, 11, 80, -3, 59, 141, 24, 108, 24, 108, 45, 141, 24, 137, 50, 110, 44};
        type8Lines = new int[]{28, 152, 78, 172, 23, 172, 58, 127, 73, 147, 28, 152, 78, 172, 28, 152, 73, 147, 3, 127, 58, 127, 28, 152, 0, 32, 18, 52, 3, 127, 23, 112, 3, 127, 18, 52, 3, 127, 58, 127, 23, 112, 8, 27, 18, 52, 0, 32, 68, 57, 63, 67, 8, 27, 63, 67, 8, 27, 18, 52, 73, 27, 51, 52, 68, 59, 91, 94, 63, 67, 68, 57, 98, 92, 91, 94, 68, 57, 107, 74, 113, 77, 92, 82, 113, 81, 98, 92, 113, 77, 113, 77, 98, 92, 86, 82, 73, 17, 73, 27, 54, 50, 100, 19, 103, 25, 73, 17, 103, 25, 97, 30, 73, 27, 73, 17, 103, 25, 73, 27, 73, 12, 55, 52, 63, 7, 93, 7, 85, 3, 73, 12, 85, 3, 73, 12, 63, 7, 58, 7, 48, 27, 53, 10, 58, 17, 53, 27, 58, 7, 48, 27, 58, 7, 53, 27, 59, 43, 48, 27, 53, 27, 54, 50, 59, 43, 48, 27, 110, 27, 100, 26, 101, 23, 116, 72, 111, 81, 108, 77};
        type9Lines = new int[]{84, 152, 34, 172, 89, 172, 54, 127, 39, 147, 84, 152, 34, 172, 84, 152, 39, 147, 109, 127, 54, 127, 84, 152, 112, 32, 94, 52, 109, 127, 89, 112, 109, 127, 94, 52, 109, 127, 54, 127, 89, 112, 104, 27, 94, 52, 112, 32, 44, 57, 49, 67, 104, 27, 49, 67, 104, 27, 94, 52, 39, 27, 61, 52, 44, 59, 21, 94, 49, 67, 44, 57, 14, 92, 21, 94, 44, 57, 5, 74, -1, 77, 20, 82, -1, 81, 14, 92, -1, 77, -1, 77, 14, 92, 26, 82, 39, 17, 39, 27, 58, 50, 12, 19, 9, 25, 39, 17, 9, 25, 15, 30, 39, 27, 39, 17, 9, 25, 39, 27, 39, 12, 57, 52, 49, 7, 19, 7, 27, 3, 39, 12, 27, 3, 39, 12, 49, 7, 54, 7, 64, 27, 59, 10, 54, 17, 59, 27, 54, 7, 64, 27, 54, 7, 59, 27, 53, 43, 64, 27, 59, 27, 58, 50, 53, 43, 64, 27, 2, 27, 12, 26, 11, 23, -4, 72, 1, 81, 4, 77};
        type6Lines = new int[]{7, 60, 2, 86, 12, 46, 7, 31, 12, 20, 12, 46, 17, 1, 32, 16, 12, 20, 27, 1, 32, 16, 17, 1, 47, 30, 47, 45, 32, 16, 57, 65, 57, 86, 47, 45, 47, 45, 12, 20, 12, 46, 32, 16, 47, 45, 12, 20, 2, 86, 12, 46, 47, 45, 57, 86, 2, 86, 47, 45};
        type7Lines = new int[]{8, 38, 1, 64, 17, 32, 20, 21, 40, 17, 17, 32, 43, 2, 58, 5, 40, 17, 40, 17, 58, 5, 61, 20, 69, 38, 74, 26, 61, 20, 75, 64, 80, 47, 69, 38, 1, 64, 17, 32, 40, 17, 75, 64, 69, 38, 61, 20, 1, 64, 40, 17, 75, 64, 61, 20, 40, 17, 75, 64};
        type10Lines = new int[]{0, 215, 10, 195, 10, 285, 65, 285, 10, 195, 10, 285, 10, 165, 25, 155, 10, 195, 65, 285, 10, 195, 25, 155, 45, 135, 45, 230, 25, 155, 40, 80, 25, 155, 45, 135, 50, 90, 40, 80, 45, 135, 45, 70, 50, 90, 40, 80, 45, 0, 50, 90, 45, 70, 50, 160, 43, 225, 45, 135};
        type11Lines = new int[]{0, 162, 26, 237, 0, 157, 49, 237, 26, 237, 0, 157, 23, 144, 15, 158, 49, 237, 17, 187, 49, 237, 15, 158, 23, 144, 31, 131, 20, 89, 20, 89, 21, 99, 13, 79, 40, 208, 23, 144, 41, 113, 41, 68, 50, 45, 41, 113, 39, 169, 62, 133, 41, 113, 50, 45, 62, 133, 41, 113, 55, 15, 60, 20, 50, 45, 54, 82, 50, 45, 60, 20, 75, 0, 60, 20, 55, 15, 75, 40, 56, 98, 54, 82, 59, 116, 62, 133, 80, 74, 80, 55, 70, 55, 65, 65};
        // Eight small triangles around the origin, followed by two long narrow ones that reach
        // from y 24 to y 115. draw colors them in groups of four, four and two.
        type15Lines = new int[]{0, 0, -15, -14, -22, 2, 0, 24, -15, 17, 0, 0, 0, 0, 15, 18, 22, 2, 0, -20, 15, -14, 0, 0, 0, 24, 15, 18, 0, 0, 0, 0, -15, 17, -22, 2, 0, -20, -15, -14, 0, 0, 0, 0, 15, -14, 22, 2, 1, 24, -1, 115, -1, 24, 1, 115, 1, 24, -1, 115};
        spareLines = new int[]{0, 0, -15, -14, -22, 2, 0, 24, -15, 17, 0, 0, 0, 0, 15, 18, 22, 2, 0, -20, 15, -14, 0, 0, 0, 24, 15, 18, 0, 0, 0, 0, -15, 17, -22, 2, 0, -20, -15, -14, 0, 0, 0, 0, 15, -14, 22, 2, 2, 24, -2, 115, -2, 24, 2, 115, 2, 24, -2, 115};
        type2Circles = new int[]{35, 30, 25, 60, 30, 20, 90, 25, 25, 115, 35, 15, 19, 53, 15, 45, 65, 30, 89, 70, 35};
        type3Circles = new int[]{10, 72, 10, 110, 72, 10, 25, 37, 10, 95, 37, 10, 45, 12, 10, 75, 12, 10};
        type4Circles = new int[]{59, 61, 10, 74, 63, 10};
        type5Circles = new int[]{83, 61, 10, 68, 63, 10};
        // One circle of radius 8 at (0, 1), painted over the kind 15 triangles.
        type15Circles = new int[]{0, 1, 8};
        // Sixteen radius-14 circles lie about 75 units from the origin and ring one radius-75
        // circle centered on it.
        type0Circles = new int[]{75, 0, 14, 69, 28, 14, 53, 53, 14, 28, 69, 14, 0, 75, 14, -28, 69, 14, -53, 53, 14, -69, 28, 14, -75, 0, 14, -69, -28, 14, -53, -53, 14, -28, -69, 14, 0, -75, 14, 28, -69, 14, 53, -53, 14, 69, -28, 14, 0, 0, 75};
    }
}

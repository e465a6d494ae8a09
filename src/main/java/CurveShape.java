/**
 * Loads a shape from the FixedMath reads as two lists of cubic curves plus a straight baseline,
 * turns them into line-segment records for hit tests and a strip list for drawing, and draws that
 * list each frame. The required order is readFrom, which reads the data and calls init for the
 * baseline slope, then build, which samples every curve into vertexData and drawList and then
 * drops the curve arrays. intersects and draw read those built arrays. shapeType 1 gives the
 * baseline's y as a function of x, and shapeType 2 its x as a function of y. In mode 2 draw
 * ignores the curve strips and fills a fixed 140-by-40 band whose three cells change pattern as
 * tick advances frameCounter; once finished is set, draw skips the shape.
 */
public class CurveShape {
    public short width;
    public int color;
    public byte paletteIndex;
    public byte shapeType;
    public int id;
    /**
     * Advanced only by tick; in mode 2 it also picks the pattern drawn in every cell of the band.
     */
    public byte frameCounter;
    /**
     * Curve records of 10 ints each, two per curve read: half length, edge flag, then start, two
     * control points and end. Set to null once build has sampled them.
     */
    public int[] framesA;
    public int[] framesB;
    /**
     * Built strip entries: a 5-short header (box minX, minY, maxX, maxY, count), the start point
     * written twice as a pair, then for each sample a curve point followed by its baseline point.
     */
    public short[] drawList;
    /**
     * Baseline endpoints for shapeType 1; stepA is its slope dy/dx in 12-bit fixed point.
     */
    public int minXA;
    public int minYA;
    public int maxXA;
    public int maxYA;
    /**
     * Baseline endpoints for shapeType 2, whose slope stepB is dx/dy in 12-bit fixed point.
     */
    public int minXB;
    public int minYB;
    public int maxXB;
    public int maxYB;
    public int stepA;
    public int stepB;
    public int[] keyPoints;
    public byte mode;
    /**
     * Index 0 holds id and 1 to 4 the overall minX, maxX, minY, maxY; from index 5 come 9-short
     * records: segment x0, y0, x1, y1, its min x, max x, min y, max y, and an edge flag (3 in mode
     * 1).
     */
    public short[] vertexData;
    /**
     * Starts at -1 so that any frame number of 0 or more passes draw's once-per-frame check the
     * first time.
     */
    public int drawStamp = -1;
    public int linkStamp = -1;
    public boolean finished = false;
    /**
     * Only allocated when mode is 2: x offsets of the three 16-wide cells inside the band, and one
     * state per cell.
     */
    private int[] levelOffsets;
    private int[] levelStates;
    private GameCallback renderer;

    public CurveShape(GameCallback renderer, int id) {
        this.id = id;
        this.renderer = renderer;
    }

    /**
     * Afterwards intersects, build and any draw that gets past its early returns need readFrom and
     * build to run again first.
     */
    public void releaseBuffers() {
        this.framesA = null;
        this.framesB = null;
        this.keyPoints = null;
        this.drawList = null;
        this.vertexData = null;
    }

    public short[] getVertexData() {
        return this.vertexData;
    }

    /**
     * Reads one record in a fixed order: flags byte, four key shorts, the four bounds for the
     * chosen shapeType, width, colour, palette index, then the A and B curve lists.
     */
    public void readFrom() {
        byte flags = FixedMath.readByte();
        // Later tests override earlier ones: with both bits 16 and 8 set, shapeType ends as 2;
        // with neither, it keeps its current value.
        if ((flags & 16) != 0) {
            this.shapeType = 1;
        }

        if ((flags & 8) != 0) {
            this.shapeType = 2;
        }

        // Mode bits are tested in the order 2, 4, 1, so bit 1 wins over bit 4 and bit 4 over bit
        // 2; with none set mode keeps its current value, 0 for a new object.
        if ((flags & 2) != 0) {
            this.mode = 2;
        }

        if ((flags & 4) != 0) {
            this.mode = 1;
        }

        if ((flags & 1) != 0) {
            this.mode = 0;
        }

        short key0 = FixedMath.readShort();
        short key1 = FixedMath.readShort();
        short key2 = FixedMath.readShort();
        short key3 = FixedMath.readShort();
        this.keyPoints = new int[]{key0, key1, key2, key3};
        // Any other shapeType reads no bounds, so the next short read is width.
        if (this.shapeType == 1) {
            this.minXA = FixedMath.readShort();
            this.minYA = FixedMath.readShort();
            this.maxXA = FixedMath.readShort();
            this.maxYA = FixedMath.readShort();
        } else if (this.shapeType == 2) {
            this.minXB = FixedMath.readShort();
            this.minYB = FixedMath.readShort();
            this.maxXB = FixedMath.readShort();
            this.maxYB = FixedMath.readShort();
        }

        this.width = FixedMath.readShort();
        this.color = FixedMath.readInt();
        this.paletteIndex = FixedMath.readByte();
        this.framesA = this.readFrames();
        this.framesB = this.readFrames();
        if (this.mode == 2) {
            this.levelOffsets = new int[]{23, 62, 104};
            this.levelStates = new int[3];
        }

        // init needs the bounds just read, and build relies on the step it sets.
        this.init();
    }

    /**
     * Slope in 12-bit fixed point, e.g. minXA 0, maxXA 100, minYA 0, maxYA 50 gives (50 << 12) /
     * 100 = 2048, half a unit of y per unit of x. Equal min and max on the dividing axis throw
     * ArithmeticException.
     */
    public void init() {
        if (this.shapeType == 1) {
            this.stepA = (this.maxYA - this.minYA << 12) / (this.maxXA - this.minXA);
        } else if (this.shapeType == 2) {
            this.stepB = (this.maxXB - this.minXB << 12) / (this.maxYB - this.minYB);
        }

    }

    /**
     * Builds a square of half-width 3 * size around the character, in the same units as posX and
     * posY, and tests strict overlap with the shape's overall box, whose whole-unit values in
     * vertexData[1..4] are shifted left by 12 to match; boxes that only touch return false.
     */
    public boolean intersects(Character character) {
        short[] bounds = this.vertexData;
        int size = character.size;
        int left = character.posX - size * 3;
        int top = character.posY - size * 3;
        int right = character.posX + size * 3;
        int bottom = character.posY + size * 3;
        if (left < bounds[2] << 12 && bounds[1] << 12 < right && top < bounds[4] << 12 && bounds[3] << 12 < bottom) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * With shapeType 1 or 2 the matching builder fills vertexData and drawList before updateBounds
     * reads vertexData.
     */
    public void build(int unused) {
        if (this.shapeType == 1) {
            this.buildHorizontal();
        } else if (this.shapeType == 2) {
            this.buildVertical();
        }

        // The frames are dropped only after sampling, so a further build needs readFrom to supply
        // new ones.
        this.updateBounds();
        this.framesA = null;
        this.framesB = null;
    }

    /**
     * factor is in 1/256 steps, so 256 keeps the colour; e.g. red 200 with factor 384 gives 300,
     * clamped to 255. Only the low 24 bits are rebuilt, so any bits above red are cleared.
     */
    public void applyBrightness(int factor) {
        int red = this.color >> 16 & 255;
        int green = this.color >> 8 & 255;
        int blue = this.color & 255;
        red = Math.min(red * factor >> 8, 255);
        green = Math.min(green * factor >> 8, 255);
        blue = Math.min(blue * factor >> 8, 255);
        this.color = red << 16 | green << 8 | blue;
    }

    /**
     * Only the call that brings the counter to exactly 3 returns true and sets finished; the
     * counter keeps rising on later calls.
     */
    public boolean tick() {
        ++this.frameCounter;
        if (this.frameCounter == 3) {
            this.finished = true;
            return true;
        } else {
            return false;
        }
    }

    public void draw(RenderTarget target, int frame, int viewX, int viewY, int viewAngle) {
        // drawStamp is set before the finished and visibility checks, so each frame value is
        // handled at most once even when the shape is skipped.
        if (frame == this.drawStamp) {
            return;
        }

        this.drawStamp = frame;
        if (this.finished) {
            return;
        }

        short[] bounds = this.vertexData;
        // Arguments go as minX, minY, maxX, maxY from the header written by updateBounds, then the
        // view position and angle; unless renderer.testArea accepts them, nothing is drawn.
        if (!this.renderer.testArea(bounds[1], bounds[3], bounds[2], bounds[4], viewX, viewY, viewAngle)) {
            return;
        }

        target.setColor(this.color);
        short[] list = this.drawList;
        // The band is anchored at list[5], list[6], the start point of the first strip entry, and
        // spans 140 units in x ending at that point and 40 units in y from it.
        if (this.mode == 2) {
            int cellWidth = 16;
            int totalWidth = 140;
            int height = 40;
            int baseX = list[5] - totalWidth;
            short y = list[6];
            // All three cells take the tick count, so they show pattern 0 before the first tick, 1
            // after one and 2 after two; at 3 the shape is finished and not drawn.
            this.levelStates[0] = this.frameCounter;
            this.levelStates[1] = this.frameCounter;
            this.levelStates[2] = this.frameCounter;
            if (list != null) {
                // Solid strips between the cells are drawn as two triangles each and reach one
                // unit past the cell edges; the first runs from baseX - 1 to the cell at offset
                // 23.
                target.fillTriangle(baseX - 1, y, baseX - 1, y + height, baseX + 1 + this.levelOffsets[0], y + height);
                target.fillTriangle(baseX - 1, y, baseX + 1 + this.levelOffsets[0], y, baseX + 1 + this.levelOffsets[0], y + height);

                // Gap n runs from the end of cell n (its offset + 16) to the start of cell n + 1,
                // e.g. baseX + 39 to baseX + 62, plus the one-unit overlaps.
                for (int n = 0; n < this.levelOffsets.length - 1; ++n) {
                    int left = baseX + this.levelOffsets[n] + cellWidth;
                    target.fillTriangle(left - 1, y, left - 1, y + height, baseX + this.levelOffsets[n + 1] + 1, y + height);
                    target.fillTriangle(left - 1, y, baseX + this.levelOffsets[n + 1] + 1, y, baseX + this.levelOffsets[n + 1] + 1, y + height);
                }

                // The last strip runs from the end of the cell at 104, baseX + 120, to the band's
                // edge at baseX + 140.
                int lastLeft = baseX + this.levelOffsets[this.levelOffsets.length - 1] + cellWidth;
                target.fillTriangle(lastLeft - 1, y, lastLeft - 1, y + height, baseX + totalWidth + 1, y + height);
                target.fillTriangle(lastLeft - 1, y, baseX + totalWidth + 1, y, baseX + totalWidth + 1, y + height);
                // Each 16-by-40 cell is then filled solid for state 0, or with one of two fixed
                // triangle patterns for states 1 and 2; any other state leaves it empty.
                for (int n = 0; n < this.levelOffsets.length; ++n) {
                    int cellX = baseX + this.levelOffsets[n];
                    if (this.levelStates[n] == 0) {
                        target.fillTriangle(cellX, y, cellX, y + height, cellX + cellWidth, y);
                        target.fillTriangle(cellX + cellWidth, y + height, cellX, y + height, cellX + cellWidth, y);
                    } else if (this.levelStates[n] == 1) {
                        target.fillTriangle(cellX, y, cellX, y + 13, cellX + 6, y);
                        target.fillTriangle(cellX + 10, y + 16, cellX, y + 29, cellX, y + 7);
                        target.fillTriangle(cellX, y + 25, cellX + 11, y + 34, cellX + 7, y + 40);
                        target.fillTriangle(cellX, y + 25, cellX, y + 40, cellX + 7, y + 40);
                        target.fillTriangle(cellX + 8, y, cellX + 4, y + 9, cellX + 16, y + 17);
                        target.fillTriangle(cellX + 8, y, cellX + 16, y, cellX + 16, y + 17);
                        target.fillTriangle(cellX + 16, y + 14, cellX + 6, y + 26, cellX + 16, y + 37);
                        target.fillTriangle(cellX + 16, y + 40, cellX + 8, y + 40, cellX + 16, y + 29);
                    } else if (this.levelStates[n] == 2) {
                        target.fillTriangle(cellX, y, cellX, y + 9, cellX + 4, y);
                        target.fillTriangle(cellX, y + 10, cellX + 10, y + 16, cellX, y + 27);
                        target.fillTriangle(cellX, y + 27, cellX + 9, y + 34, cellX + 5, y + 40);
                        target.fillTriangle(cellX, y + 27, cellX, y + 40, cellX + 5, y + 40);
                        target.fillTriangle(cellX + 10, y + 40, cellX + 16, y + 32, cellX + 16, y + 40);
                        target.fillTriangle(cellX + 8, y + 27, cellX + 16, y + 35, cellX + 16, y + 17);
                        target.fillTriangle(cellX + 16, y + 16, cellX + 6, y + 9, cellX + 8, y);
                        target.fillTriangle(cellX + 16, y + 16, cellX + 16, y, cellX + 8, y);
                    }
                }
                return;
            }
            return;
        }

        if (list != null) {
            int length = this.drawList.length;
            short count;
            // Each entry: bounding box (4), sample count, then the samples.
            for (int pos = 0; pos < length; pos += count * 2 + 4) {
                // count is (slices + 1) * 2 as written by build; with the 5 header shorts skipped
                // in the body and 4 more for the start pairs, the step count * 2 + 4 lands on the
                // next entry. E.g. one slice: count 4, entry 5 + 4 + 8 = 17 shorts.
                count = list[pos + 4];
                short minX = list[pos + 0];
                short minY = list[pos + 1];
                short maxX = list[pos + 2];
                short maxY = list[pos + 3];
                pos += 5;
                // Entries whose box misses the target are skipped whole; pos already points past
                // the header.
                if (target.intersects(minX, minY, maxX, maxY)) {
                    target.writeSamples(list, pos, count);
                }
            }
        }
    }

    /**
     * Each input curve becomes two 10-int records, so the array is sized count * 20.
     */
    private int[] readFrames() {
        byte count = FixedMath.readByte();
        int[] frames = new int[count * 2 * 10];
        int offset = 0;
        int prevX = 0;
        int prevY = 0;
        for (int n = 0; n < count; ++n) {
            byte flags = FixedMath.readByte();
            boolean hasStart = (flags & 128) != 0;
            boolean relative = (flags & 64) != 0;
            boolean edgeFlag = (flags & 32) != 0;

            int startX;
            int startY;
            // Without bit 128 a curve starts where the previous one ended, or at 0, 0 for the
            // first.
            if (hasStart) {
                startX = FixedMath.readShort();
                startY = FixedMath.readShort();
            } else {
                startX = prevX;
                startY = prevY;
            }

            int ctrl1X;
            int ctrl1Y;
            int ctrl2X;
            int ctrl2Y;
            int endX;
            int endY;
            // With bit 64 each point is a signed byte offset from the point before it, so the
            // points form a chain: start, control 1, control 2, end.
            if (relative) {
                ctrl1X = startX + FixedMath.readByte();
                ctrl1Y = startY + FixedMath.readByte();
                ctrl2X = ctrl1X + FixedMath.readByte();
                ctrl2Y = ctrl1Y + FixedMath.readByte();
                endX = ctrl2X + FixedMath.readByte();
                endY = ctrl2Y + FixedMath.readByte();
            } else {
                ctrl1X = FixedMath.readShort();
                ctrl1Y = FixedMath.readShort();
                ctrl2X = FixedMath.readShort();
                ctrl2Y = FixedMath.readShort();
                endX = FixedMath.readShort();
                endY = FixedMath.readShort();
            }

            // Each half gets length / 2, and sliceCount later works from that half length.
            short length = FixedMath.readShort();
            // Split the cubic curve at its midpoint into two halves.
            int aX = 2048 * startX + 2048 * ctrl1X + 2048 >> 12;
            int aY = 2048 * startY + 2048 * ctrl1Y + 2048 >> 12;
            int bX = 2048 * ctrl1X + 2048 * ctrl2X + 2048 >> 12;
            int bY = 2048 * ctrl1Y + 2048 * ctrl2Y + 2048 >> 12;
            int cX = 2048 * ctrl2X + 2048 * endX + 2048 >> 12;
            int cY = 2048 * ctrl2Y + 2048 * endY + 2048 >> 12;
            int abX = 2048 * aX + 2048 * bX + 2048 >> 12;
            int abY = 2048 * aY + 2048 * bY + 2048 >> 12;
            int bcX = 2048 * bX + 2048 * cX + 2048 >> 12;
            int bcY = 2048 * bY + 2048 * cY + 2048 >> 12;
            int midX = 2048 * abX + 2048 * bcX + 2048 >> 12;
            int midY = 2048 * abY + 2048 * bcY + 2048 >> 12;
            // First half: start, a, ab, mid; second half below: mid, bc, c, end. Both carry the
            // same edge flag.
            frames[offset + 0] = length / 2;
            if (edgeFlag) {
                frames[offset + 1] = 1;
            } else {
                frames[offset + 1] = 0;
            }

            frames[offset + 2] = startX;
            frames[offset + 3] = startY;
            frames[offset + 4] = aX;
            frames[offset + 5] = aY;
            frames[offset + 6] = abX;
            frames[offset + 7] = abY;
            frames[offset + 8] = midX;
            frames[offset + 9] = midY;
            offset += 10;
            frames[offset + 0] = length / 2;
            if (edgeFlag) {
                frames[offset + 1] = 1;
            } else {
                frames[offset + 1] = 0;
            }

            frames[offset + 2] = midX;
            frames[offset + 3] = midY;
            frames[offset + 4] = bcX;
            frames[offset + 5] = bcY;
            frames[offset + 6] = cX;
            frames[offset + 7] = cY;
            frames[offset + 8] = endX;
            frames[offset + 9] = endY;
            offset += 10;
            // Kept for a following curve that omits its start.
            prevX = endX;
            prevY = endY;
        }

        return frames;
    }

    /**
     * Samples every half-curve of both lists for shapeType 1. Arrays are sized exactly from
     * countSlices: one 9-short vertex record and one 4-short pair per sample, plus 9 shorts per
     * entry for its header and start pairs.
     */
    private void buildHorizontal() {
        int slicesA = this.countSlices(this.framesA);
        int slicesB = this.countSlices(this.framesB);
        int[] framesA = this.framesA;
        int[] framesB = this.framesB;
        int segmentsA = framesA.length / 10;
        int segmentsB = framesB.length / 10;
        this.vertexData = new short[5 + 9 * (slicesA + slicesB)];
        short[] vertices = this.vertexData;
        int[] point = new int[2];
        int vertexPos = 0;
        this.drawList = new short[(slicesA + slicesB) * 2 * 2 + (segmentsA + segmentsB) * 2 * 2 + (segmentsA + segmentsB) * 5];
        short[] list = this.drawList;
        int listPos = 0;
        vertices[0] = (short) this.id;
        vertexPos += 5;

        // Pass 1 walks framesA and pass 2 framesB; both use the same baseline.
        for (int pass = 1; pass <= 2; ++pass) {
            int framePos = 0;
            int remaining = 0;
            int step = this.stepA;
            int minX = this.minXA;
            int minY = this.minYA;
            int[] frames = null;
            if (pass == 1) {
                frames = framesA;
                remaining = segmentsA;
            } else if (pass == 2) {
                frames = framesB;
                remaining = segmentsB;
            }

            // Baseline points of the A curves are shifted by -2 in y, except at the baseline's two
            // endpoints.
            int lift;
            if (pass == 1) {
                lift = -2;
            } else {
                lift = 0;
            }

            while (remaining-- > 0) {
                int length = frames[framePos + 0];
                int edgeFlag = frames[framePos + 1];
                int startX = frames[framePos + 2];
                int startY = frames[framePos + 3];
                int slices = this.sliceCount(length);
                int prevX = startX;
                int prevY = startY;
                // The header slots are reserved here and filled after the samples, once the box is
                // known.
                int headerPos = listPos;
                int boxMinX = startX;
                int boxMinY = startY;
                int boxMaxX = startX;
                int boxMaxY = startY;
                listPos += 5;
                list[listPos++] = (short) prevX;
                list[listPos++] = (short) prevY;
                list[listPos++] = (short) prevX;
                list[listPos++] = (short) startY;

                // slices + 1 samples from t = 0 to t = 4096; e.g. half length 2500 gives 2 slices
                // and samples at t 0, 2048, 4096. The t = 0 sample equals the start, so each
                // entry's first vertex record has zero length.
                for (int slice = 0; slice <= slices; ++slice) {
                    int t = slice * 4096 / slices;
                    if (slice == slices) {
                        t = 4096;
                    }

                    this.interpolate(frames, framePos, t, point);
                    int x = point[0];
                    int y = point[1];
                    // Baseline y at this x, rounded up: with minX 0, minY 0, step 2048 and x = 3,
                    // (6144 + 4095) >> 12 = 2, the ceiling of 1.5.
                    int baseY = ((x - minX) * step + 4096 - 1 >> 12) + minY;
                    // The entry box covers both the curve point and its baseline point.
                    boxMinX = Math.min(boxMinX, x);
                    int min = Math.min(boxMinY, y);
                    boxMaxX = Math.max(boxMaxX, x);
                    int max = Math.max(boxMaxY, y);
                    boxMinY = Math.min(min, baseY);
                    boxMaxY = Math.max(max, baseY);
                    vertices[vertexPos + 0] = (short) prevX;
                    vertices[vertexPos + 1] = (short) prevY;
                    vertices[vertexPos + 2] = (short) x;
                    vertices[vertexPos + 3] = (short) y;
                    // Mode 1 tags every segment 3; other modes keep the curve's edge flag.
                    if (this.mode == 1) {
                        vertices[vertexPos + 8] = 3;
                    } else {
                        vertices[vertexPos + 8] = (short) edgeFlag;
                    }

                    this.computeNormal(vertices, vertexPos);
                    vertexPos += 9;
                    // Each sample adds a pair: the curve point, then the baseline point at the
                    // same x.
                    list[listPos++] = (short) x;
                    list[listPos++] = (short) y;
                    list[listPos++] = (short) x;
                    // No lift where the sample sits exactly on the baseline's start or end, so
                    // those points keep their exact y.
                    if (baseY == minY && x == minX) {
                        list[listPos++] = (short) baseY;
                    } else if (baseY == this.maxYA && x == this.maxXA) {
                        list[listPos++] = (short) baseY;
                    } else {
                        list[listPos++] = (short) (baseY + lift);
                    }

                    prevX = x;
                    prevY = y;
                }

                list[headerPos + 0] = (short) boxMinX;
                list[headerPos + 1] = (short) boxMinY;
                list[headerPos + 2] = (short) boxMaxX;
                list[headerPos + 3] = (short) boxMaxY;
                // Stored as (slices + 1) * 2, which draw uses to step to the next entry.
                list[headerPos + 4] = (short) ((slices + 1) * 2);
                framePos += 10;
            }
        }

    }

    /**
     * Mirror of buildHorizontal for shapeType 2: the baseline gives x as a function of y, and each
     * sample pairs the curve point with the baseline point at the same y.
     */
    private void buildVertical() {
        int slicesA = this.countSlices(this.framesA);
        int slicesB = this.countSlices(this.framesB);
        int[] framesA = this.framesA;
        int[] framesB = this.framesB;
        int segmentsA = framesA.length / 10;
        int segmentsB = framesB.length / 10;
        this.vertexData = new short[5 + 9 * (slicesA + slicesB)];
        short[] vertices = this.vertexData;
        int[] point = new int[2];
        int vertexPos = 0;
        this.drawList = new short[(slicesA + slicesB) * 2 * 2 + (segmentsA + segmentsB) * 2 * 2 + (segmentsA + segmentsB) * 5];
        short[] list = this.drawList;
        int listPos = 0;
        vertices[0] = (short) this.id;
        vertexPos += 5;

        for (int pass = 1; pass <= 2; ++pass) {
            int framePos = 0;
            int remaining = 0;
            int[] frames = null;
            int minX = this.minXB;
            int minY = this.minYB;
            int step = this.stepB;
            if (pass == 1) {
                frames = framesA;
                remaining = segmentsA;
            } else if (pass == 2) {
                frames = framesB;
                remaining = segmentsB;
            }

            int lift = 0;
            if (pass == 1) {
                lift = -2;
            }

            while (remaining-- > 0) {
                int length = frames[framePos + 0];
                int edgeFlag = frames[framePos + 1];
                int startX = frames[framePos + 2];
                int startY = frames[framePos + 3];
                int slices = this.sliceCount(length);
                int prevX = startX;
                int prevY = startY;
                int headerPos = listPos;
                int boxMinX = startX;
                int boxMinY = startY;
                int boxMaxX = startX;
                int boxMaxY = startY;
                listPos += 5;
                list[listPos++] = (short) prevX;
                list[listPos++] = (short) prevY;
                list[listPos++] = (short) startX;
                list[listPos++] = (short) prevY;

                for (int slice = 0; slice <= slices; ++slice) {
                    int t = slice * 4096 / slices;
                    if (slice == slices) {
                        t = 4096;
                    }

                    this.interpolate(frames, framePos, t, point);
                    int x = point[0];
                    int y = point[1];
                    // Baseline x at this y, rounded up the same way: (y - minYB) * stepB in 12-bit
                    // fixed point, plus minXB.
                    int baseX = ((y - minY) * step + 4096 - 1 >> 12) + minX;
                    // Here baseX widens the box's x range instead of its y range.
                    int min = Math.min(boxMinX, x);
                    boxMinY = Math.min(boxMinY, y);
                    int max = Math.max(boxMaxX, x);
                    boxMaxY = Math.max(boxMaxY, y);
                    boxMinX = Math.min(min, baseX);
                    boxMaxX = Math.max(max, baseX);
                    vertices[vertexPos + 0] = (short) prevX;
                    vertices[vertexPos + 1] = (short) prevY;
                    vertices[vertexPos + 2] = (short) x;
                    vertices[vertexPos + 3] = (short) y;
                    if (this.mode == 1) {
                        vertices[vertexPos + 8] = 3;
                    } else {
                        vertices[vertexPos + 8] = (short) edgeFlag;
                    }

                    this.computeNormal(vertices, vertexPos);
                    vertexPos += 9;
                    list[listPos++] = (short) x;
                    list[listPos++] = (short) y;
                    // The lift shifts x by -2 for the A curves, except at the baseline's exact
                    // endpoints.
                    if (baseX == minX && y == minY) {
                        list[listPos++] = (short) baseX;
                    } else if (baseX == this.maxXB && y == this.maxYB) {
                        list[listPos++] = (short) baseX;
                    } else {
                        list[listPos++] = (short) (baseX + lift);
                    }

                    list[listPos++] = (short) y;
                    prevX = x;
                    prevY = y;
                }

                list[headerPos + 0] = (short) boxMinX;
                list[headerPos + 1] = (short) boxMinY;
                list[headerPos + 2] = (short) boxMaxX;
                list[headerPos + 3] = (short) boxMaxY;
                list[headerPos + 4] = (short) ((slices + 1) * 2);
                framePos += 10;
            }
        }

    }

    // Evaluates the cubic curve stored at base for t in 0..4096.
    private void interpolate(int[] points, int base, int t, int[] out) {
        // The endpoints return the stored start and end exactly, with no rounding.
        if (t == 0) {
            out[0] = points[base + 2];
            out[1] = points[base + 3];
            return;
        }

        if (t == 4096) {
            out[0] = points[base + 8];
            out[1] = points[base + 9];
            return;
        }

        // Each Bernstein weight is scaled by 4096, so the sum carries 4096^3 = 2^36, which the
        // final shift of 36 removes after adding half of 2^36 to round. Longs are needed because
        // inv3 alone reaches 2^36.
        long inv = 4096 - t;
        // At t = 2048, inv3 and t3 are both 2^33 and the middle weights 3 * 2^33, so the shift by
        // 36 leaves (p0 + 3 p1 + 3 p2 + p3) / 8.
        long inv2 = inv * inv;
        long inv3 = inv2 * inv;
        // t * t is formed in int, which holds 4095 squared; t3 is then formed in long.
        long t2 = t * t;
        long t3 = t2 * t;
        long sumX = inv3 * points[base + 2];
        long sumY = inv3 * points[base + 3];
        // 3 * t stays an int, at most 12285, and becomes long when multiplied by inv2.
        sumX += 3 * t * inv2 * points[base + 4];
        sumY += 3 * t * inv2 * points[base + 5];
        sumX += 3L * t2 * inv * points[base + 6];
        sumY += 3L * t2 * inv * points[base + 7];
        sumX += t3 * points[base + 8];
        sumY += t3 * points[base + 9];
        out[0] = (int) (sumX + (1L << 35) >> 36);
        out[1] = (int) (sumY + (1L << 35) >> 36);
    }

    /**
     * Counts samples over all records, sliceCount + 1 each, which equals the number of vertex
     * records a build writes for that list.
     */
    private int countSlices(int[] frames) {
        int total = 0;
        int remaining = frames.length / 10;

        for (int pos = 0; remaining-- > 0; pos += 10) {
            total += this.sliceCount(frames[pos + 0]) + 1;
        }

        return total;
    }

    /**
     * One slice per 1000 units of half length, at least 1: 999 gives 1, 2500 gives 2.
     */
    private int sliceCount(int length) {
        int slices = length / 1000;
        if (slices < 1) {
            slices = 1;
        }

        return slices;
    }

    // The normal is computed but not stored.
    private void computeNormal(short[] vertices, int pos) {
        short x0 = vertices[pos + 0];
        short y0 = vertices[pos + 1];
        short x1 = vertices[pos + 2];
        // The perpendicular (dy, -dx) is taken with both deltas shifted right by 12, then scaled
        // to length 4096.
        int normalX = vertices[pos + 3] - y0 >> 12;
        int normalY = -(x1 - x0) >> 12;
        int length = FixedMath.intSqrt(normalX * normalX + normalY * normalY);
        // A zero-length segment, such as each entry's first sample, gives length 0 and takes the
        // else branch.
        if (length > 0) {
            int unitX = (normalX << 12) / length;
            int unitY = (normalY << 12) / length;
        } else {
            int unitX = 0;
            int unitY = 0;
        }

    }

    /**
     * Fills slots 4 to 7 of every 9-short record with that segment's min x, max x, min y, max y,
     * and folds them into the overall box at indices 1 to 4 that intersects and draw read.
     */
    private void updateBounds() {
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        int pos = 5;
        short[] vertices = this.vertexData;
        int remaining = (vertices.length - 5) / 9;

        while (remaining-- > 0) {
            short x0 = vertices[pos + 0];
            short y0 = vertices[pos + 1];
            short x1 = vertices[pos + 2];
            short y1 = vertices[pos + 3];
            vertices[pos + 4] = (short) Math.min(x0, x1);
            vertices[pos + 5] = (short) Math.max(x0, x1);
            vertices[pos + 6] = (short) Math.min(y0, y1);
            vertices[pos + 7] = (short) Math.max(y0, y1);
            minX = Math.min(minX, vertices[pos + 4]);
            maxX = Math.max(maxX, vertices[pos + 5]);
            minY = Math.min(minY, vertices[pos + 6]);
            maxY = Math.max(maxY, vertices[pos + 7]);
            pos += 9;
        }

        // With no records the extremes stay at Integer.MAX_VALUE and MIN_VALUE, which cast to
        // short become -1 and 0.
        vertices[1] = (short) minX;
        vertices[2] = (short) maxX;
        vertices[3] = (short) minY;
        vertices[4] = (short) maxY;
    }
}

/*
 * Builds and draws a tilted figure of filled triangles (an elliptical band, a fan of wedges and a
 * thin stem) plus two collision edges across its top. The constructor snaps the given angle to one
 * of three tilts, build generates the triangles, bakes that tilt into every vertex about (centerX,
 * centerY) and fills the edge table, and draw projects the baked vertices through the camera
 * offset and view angle each frame. build must run before draw or getEdges, and release drops all
 * four arrays so build is needed again afterwards.
 */
import javax.microedition.lcdui.Graphics;

public class Dial
{
    /**
     * Two stem triangles of six ints each (x, y three times), already tilted by build; draw reads
     * face 0 from indices 0 to 5 and face 1 from 6 to 11.
     */
    public int[] points;
    public int centerX;
    public int centerY;
    /**
     * halfWidth and halfHeight are read only by build, so changing them has no effect until build
     * runs again.
     */
    public int halfWidth = 40;
    public int thickness = 25;
    public int halfHeight = 50;
    /**
     * Tilt passed to FixedMath, only ever -32, 0 or 32 as set by the constructor.
     */
    public int angle;
    /**
     * Six-int work buffer that draw overwrites for each triangle before handing it to
     * drawOnInstance.
     */
    public int[] scratch;
    /**
     * 55 rows of one triangle each; build fills rows 0 to 37 with the band and 38 to 44 with
     * wedges.
     */
    public int[][] outline;
    /**
     * Collision data in the layout described in build; getEdges hands out this same array.
     */
    public short[] edges;
    public int sinAngle;
    public int cosAngle;
    
    public Dial(int x, int y, int angle)
    {
        this.centerX = x;
        this.centerY = y;
        
        // The tilt is inverted and snapped: above 13 gives -32, below -13 gives 32, and -13 to 13
        // gives 0; an input of 20 yields -32.
        if (angle > 13)
        {
            this.angle = -32;
        }
        else
        {
            if (angle < -13)
            {
                this.angle = 32;
            }
            else
            {
                this.angle = 0;
            }
        }
        
        // build() overwrites both with sinRaw/cosRaw values.
        this.sinAngle = FixedMath.sin(this.angle);
        this.cosAngle = FixedMath.cos(this.angle);
    }
    
    public void release()
    {
        // After release, draw would fail on the null arrays until build runs again.
        this.outline = null;
        this.points = null;
        this.scratch = null;
        this.edges = null;
    }
    
    public short[] getEdges()
    {
        // Returns the live array, null before build or after release.
        return this.edges;
    }
    
    public void update(int dt) {}
    
    /**
     * Each vertex is shifted by the camera, turned by angle in 12-bit fixed point (4096 = 1.0) and
     * moved to the viewport centre: rx = x*cos - y*sin.
     */
    public void draw(Graphics g, int camX, int camY, int angle)
    {
        int sinVal = FixedMath.sin(angle);
        int cosVal = FixedMath.cos(angle);
        g.setColor(0x1E3016);
        
        // The stem is filled first, so outline triangles painted later cover it where they
        // overlap.
        for (int face = 0; face < 2; ++face)
        {
            for (int p = 0; p < this.scratch.length; ++p)
            {
                // scratch.length*face is 0 or 6, the start of that stem triangle in points.
                this.scratch[p] = this.points[this.scratch.length * face + p];
            }
            
            for (int p2 = 0; p2 < this.scratch.length; p2 += 2)
            {
                this.scratch[p2] -= camX;
                this.scratch[p2 + 1] -= camY;
                int rx = this.scratch[p2] * cosVal - this.scratch[p2 + 1] * sinVal >> 12;
                int ry = this.scratch[p2] * sinVal + this.scratch[p2 + 1] * cosVal >> 12;
                rx += Viewport.centerX;
                ry += Viewport.centerY;
                this.scratch[p2]     = rx;
                this.scratch[p2 + 1] = ry;
            }
            
            MainCanvas.drawOnInstance(g, this.scratch[0], this.scratch[1], this.scratch[2], this.scratch[3], this.scratch[4], this.scratch[5]);
        }
        
        g.setColor(0xB57EB8);
        
        // outline.length - 17 is 38, exactly the band triangles the first loop in build produces.
        for (int i = 0; i < this.outline.length - 17; ++i)
        {
            for (int p = 0; p < this.scratch.length; ++p)
            {
                this.scratch[p] = this.outline[i][p];
            }
            
            for (int p2 = 0; p2 < this.scratch.length; p2 += 2)
            {
                this.scratch[p2] -= camX;
                this.scratch[p2 + 1] -= camY;
                int rx = this.scratch[p2] * cosVal - this.scratch[p2 + 1] * sinVal >> 12;
                int ry = this.scratch[p2] * sinVal + this.scratch[p2 + 1] * cosVal >> 12;
                rx += Viewport.centerX;
                ry += Viewport.centerY;
                this.scratch[p2]     = rx;
                this.scratch[p2 + 1] = ry;
            }
            
            MainCanvas.drawOnInstance(g, this.scratch[0], this.scratch[1], this.scratch[2], this.scratch[3], this.scratch[4], this.scratch[5]);
        }
        
        g.setColor(0x7A277F);
        
        // Rows 38 to 52 use the second colour; the seven wedges sit at rows 38 to 44.
        for (int i = this.outline.length - 17; i < this.outline.length - 2; ++i)
        {
            for (int p = 0; p < this.scratch.length; ++p)
            {
                this.scratch[p] = this.outline[i][p];
            }
            
            for (int p2 = 0; p2 < this.scratch.length; p2 += 2)
            {
                this.scratch[p2] -= camX;
                this.scratch[p2 + 1] -= camY;
                int rx = this.scratch[p2] * cosVal - this.scratch[p2 + 1] * sinVal >> 12;
                int ry = this.scratch[p2] * sinVal + this.scratch[p2 + 1] * cosVal >> 12;
                rx += Viewport.centerX;
                ry += Viewport.centerY;
                this.scratch[p2]     = rx;
                this.scratch[p2 + 1] = ry;
            }
            
            MainCanvas.drawOnInstance(g, this.scratch[0], this.scratch[1], this.scratch[2], this.scratch[3], this.scratch[4], this.scratch[5]);
        }
    }
    
    public void build()
    {
        // With the default halfWidth 40, half equals centerX, n is 40 and h is 40/3 = 13, so the
        // band follows an ellipse of radii 40 by 13 around the top point (half, top).
        int left = this.centerX - this.halfWidth;
        int top  = this.centerY - this.halfHeight;
        int right = this.centerX + this.halfWidth;
        int half = (left + right) >> 1;
        int n = half - left;
        int h = n / 3;
        // mx and my hold the previous ellipse point relative to (half, top), starting at (0, 0) so
        // the first step joins the top point itself.
        int mx = 0;
        int my = 0;
        this.outline = new int[55][6];
        int pt = 0;
        
        // 19 steps of 20 each write two triangles that fill the strip between the previous point,
        // the current point and the line y = top, giving rows 0 to 37.
        for (int t = 0; t <= 360; t += 20)
        {
            int ex = n * FixedMath.sinRaw(t, false) >> 12;
            int ey = h * FixedMath.cosRaw(t, false) >> 12;
            this.outline[pt][0] = half + ex;
            this.outline[pt][1] = top + ey;
            this.outline[pt][2] = half + mx;
            this.outline[pt][3] = top + my;
            this.outline[pt][4] = half + mx;
            this.outline[pt][5] = top;
            
            // For t up to 180 every y of the triangle goes up by 1; the post-increment on the last
            // write also advances pt, which the else branch does directly.
            if (t <= 180)
            {
                int newPt = pt;
                this.outline[newPt][1] = this.outline[newPt][1] + 1;
                newPt = pt;
                this.outline[newPt][3] = this.outline[newPt][3] + 1;
                newPt = pt++;
                this.outline[newPt][5] = this.outline[newPt][5] + 1;
            }
            else
            {
                ++pt;
            }
            
            this.outline[pt][0] = half + ex;
            this.outline[pt][1] = top + ey;
            this.outline[pt][2] = half + mx;
            this.outline[pt][3] = top;
            this.outline[pt][4] = half + ex;
            this.outline[pt][5] = top;
            
            if (t <= 180)
            {
                int newPt = pt;
                this.outline[newPt][1] = this.outline[newPt][1] + 1;
                newPt = pt;
                this.outline[newPt][3] = this.outline[newPt][3] + 1;
                newPt = pt++;
                this.outline[newPt][5] = this.outline[newPt][5] + 1;
            }
            else
            {
                ++pt;
            }
            
            mx = ex;
            my = ey;
        }
        
        // The wedge ellipse has radii n*3/2 by h*3/2, 60 by 19 with the defaults.
        int rx = n * 3 >> 1;
        int ry = h * 3 >> 1;
        int dv = 19;
        
        // t takes 9, 28, 47 up to 237, thirteen values; only those with t % 38 == 9 (9, 47, 85,
        // 123, 161, 199, 237) write a wedge from the top point to the points at t and t - 19, so
        // seven wedges with gaps between them.
        for (int t = dv / 2; t < 256; t += dv)
        {
            mx = rx * FixedMath.sinRaw(t, false) >> 12;
            my = ry * FixedMath.cosRaw(t, false) >> 12;
            
            if (t % (2 * dv) == dv / 2)
            {
                this.outline[pt][0] = half;
                this.outline[pt][1] = top;
                this.outline[pt][2] = half + mx;
                this.outline[pt][3] = top + my;
                int px = rx * FixedMath.sinRaw(t - dv, false) >> 12;
                int py = ry * FixedMath.cosRaw(t - dv, false) >> 12;
                this.outline[pt][4] = half + px;
                this.outline[pt][5] = top + py;
                ++pt;
            }
        }
        
        // The stem runs 110 pixels down from the top point, 4 pixels wide at the top (half-2 to
        // half+2) and at the bottom (half+2 to half+6), slanting right by 4.
        this.points = new int[] { half + 2, top, half - 2, top, half + 6, top + 110, half - 2, top, half + 2, top + 110, half + 6, top + 110 };
        this.scratch = new int[6];
        int sh = FixedMath.sinRaw(this.angle, false);
        int ch = FixedMath.cosRaw(this.angle, false);
        
        // Bakes the tilt into the stem about (centerX, centerY), so draw only adds the camera
        // rotation.
        for (int j = 0; j < this.points.length; j += 2)
        {
            int px = (this.points[j] - this.centerX) * ch - (this.points[j + 1] - this.centerY) * sh >> 12;
            int py = (this.points[j] - this.centerX) * sh + (this.points[j + 1] - this.centerY) * ch >> 12;
            px += this.centerX;
            py += this.centerY;
            this.points[j]   = px;
            this.points[j + 1] = py;
        }
        
        // Every outline row is turned the same way, three vertices per row.
        for (int i = 0; i < this.outline.length; ++i)
        {
            for (int j = 0; j < this.outline[0].length; j += 2)
            {
                int px = (this.outline[i][j] - this.centerX) * ch - (this.outline[i][j + 1] - this.centerY) * sh >> 12;
                int py = (this.outline[i][j] - this.centerX) * sh + (this.outline[i][j + 1] - this.centerY) * ch >> 12;
                px += this.centerX;
                py += this.centerY;
                this.outline[i][j]   = px;
                this.outline[i][j + 1] = py;
            }
        }
        
        this.sinAngle = FixedMath.sinRaw(this.angle, false);
        this.cosAngle = FixedMath.cosRaw(this.angle, false);
        // Header: -1, then bounding box (minX, maxX, minY, maxY); after it 9 shorts per edge:
        // x1, y1, x2, y2, minX, maxX, minY, maxY, flag
        this.edges = new short[23];
        // pt walks the edge records: the first starts after the 5-short header at index 5, the
        // second at 14.
        pt = 5;
        // The first edge runs along the untilted top line left to right; a centre of (100, 200)
        // with the defaults gives (60, 150) to (140, 150) before tilting.
        int p1x = this.centerX - this.halfWidth;
        int p1y = this.centerY - this.halfHeight;
        int p2x = this.centerX + this.halfWidth;
        int p2y = this.centerY - this.halfHeight;
        int rp1x = (p1x - this.centerX) * this.cosAngle - (p1y - this.centerY) * this.sinAngle >> 12;
        int rp1y = (p1x - this.centerX) * this.sinAngle + (p1y - this.centerY) * this.cosAngle >> 12;
        int rp2x = (p2x - this.centerX) * this.cosAngle - (p2y - this.centerY) * this.sinAngle >> 12;
        int rp2y = (p2x - this.centerX) * this.sinAngle + (p2y - this.centerY) * this.cosAngle >> 12;
        rp1x += this.centerX;
        rp1y += this.centerY;
        rp2x += this.centerX;
        rp2y += this.centerY;
        p1x = rp1x;
        p1y = rp1y;
        p2x = rp2x;
        p2y = rp2y;
        // Slot 0 is always -1; the (short) casts keep coordinates correct only within -32768 to
        // 32767.
        this.edges[0] = (short) -1;
        this.edges[pt + 0] = (short) p1x;
        this.edges[pt + 1] = (short) p1y;
        this.edges[pt + 2] = (short) p2x;
        this.edges[pt + 3] = (short) p2y;
        this.edges[pt + 8] = (short) 1;
        // nx, ny is the edge's perpendicular; its length only decides whether the edge's min/max
        // slots are filled, so a zero-length edge leaves them at 0.
        int nx = p2y - p1y;
        int ny = -(p2x - p1x);
        
        if (FixedMath.approxDistance(nx, ny) > 0)
        {
            if (p2x < p1x)
            {
                this.edges[pt + 4] = (short) p2x;
                this.edges[pt + 5] = (short) p1x;
            }
            else
            {
                this.edges[pt + 5] = (short) p2x;
                this.edges[pt + 4] = (short) p1x;
            }
            
            if (p2y < p1y)
            {
                this.edges[pt + 6] = (short) p2y;
                this.edges[pt + 7] = (short) p1y;
            }
            else
            {
                this.edges[pt + 7] = (short) p2y;
                this.edges[pt + 6] = (short) p1y;
            }
        }
        
        pt += 9;
        // The second edge lies 2 pixels below the first and runs right to left; for the centre
        // above it is (140, 152) to (60, 152) before tilting.
        p1x = this.centerX + this.halfWidth;
        p1y = this.centerY - this.halfHeight + 2;
        p2x = this.centerX - this.halfWidth;
        p2y = this.centerY - this.halfHeight + 2;
        rp1x = (p1x - this.centerX) * this.cosAngle - (p1y - this.centerY) * this.sinAngle >> 12;
        rp1y = (p1x - this.centerX) * this.sinAngle + (p1y - this.centerY) * this.cosAngle >> 12;
        rp2x = (p2x - this.centerX) * this.cosAngle - (p2y - this.centerY) * this.sinAngle >> 12;
        rp2y = (p2x - this.centerX) * this.sinAngle + (p2y - this.centerY) * this.cosAngle >> 12;
        rp1x += this.centerX;
        rp1y += this.centerY;
        rp2x += this.centerX;
        rp2y += this.centerY;
        p1x = rp1x;
        p1y = rp1y;
        p2x = rp2x;
        p2y = rp2y;
        this.edges[pt + 0] = (short) p1x;
        this.edges[pt + 1] = (short) p1y;
        this.edges[pt + 2] = (short) p2x;
        this.edges[pt + 3] = (short) p2y;
        this.edges[pt + 8] = (short) 1;
        nx = p2y - p1y;
        ny = -(p2x - p1x);
        
        if (FixedMath.approxDistance(nx, ny) > 0)
        {
            if (p2x < p1x)
            {
                this.edges[pt + 4] = (short) p2x;
                this.edges[pt + 5] = (short) p1x;
            }
            else
            {
                this.edges[pt + 5] = (short) p2x;
                this.edges[pt + 4] = (short) p1x;
            }
            
            if (p2y < p1y)
            {
                this.edges[pt + 6] = (short) p2y;
                this.edges[pt + 7] = (short) p1y;
            }
            else
            {
                this.edges[pt + 7] = (short) p2y;
                this.edges[pt + 6] = (short) p1y;
            }
        }
        
        // The header box is the union of both edge boxes; the example above gives minX 60, maxX
        // 140, minY 150, maxY 152 before tilting.
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        int ep = 5;
        // (23 - 5) / 9 gives 2 edge records.
        int numEdges = (this.edges.length - 5) / 9;
        
        while (numEdges-- > 0)
        {
            minX = Math.min(minX, this.edges[ep + 4]);
            maxX = Math.max(maxX, this.edges[ep + 5]);
            minY = Math.min(minY, this.edges[ep + 6]);
            maxY = Math.max(maxY, this.edges[ep + 7]);
            ep += 9;
        }
        
        this.edges[1] = (short) minX;
        this.edges[2] = (short) maxX;
        this.edges[3] = (short) minY;
        this.edges[4] = (short) maxY;
    }
}

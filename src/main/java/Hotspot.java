/**
 * Axis-aligned trigger region held in 20.12 fixed point, with a kind code and a visited flag that
 * markVisited sets; hitTest checks a Character's position against it.
 */
public class Hotspot
{

    public int left;
    public int top;
    public int right;
    public int bottom;
    public boolean visited;
    public int kind;

    /**
     * Stored in 20.12 fixed point; width and height give the right and bottom edges. E.g. x=3,
     * width=2 gives left 12288, right 20480.
     */
    public Hotspot(int x, int y, int width, int height, int type)
    {
        visited = false;
        left = x << 12;
        top = y << 12;
        right = left + (width << 12);
        bottom = top + (height << 12);
        kind = type;
    }

    /**
     * Shape 0 needs the character's position strictly inside the box, so points lying on an edge
     * miss.
     */
    public boolean hitTest(Character dude, int shapeType)
    {

        int fx = dude.posX;
        int fy = dude.posY;
        int frad = dude.size;

        switch(shapeType)
        {
        case 0:
            if(fx > left && fy > top && fx < right && fy < bottom)
                return true;
            break;

        default:
            // circle test against the hotspot centre
            fx >>= 12;
            fy >>= 12;
            frad >>= 12;
            int ox = (left + right) / 2 >> 12;
            int oy = (top + bottom) / 2 >> 12;
            int orad = 1;
            // Hits when the centre distance is under the character's size plus 1 unit, e.g. centre
            // (5,5) and character at (7,5) with size 2 gives 4 < 9.
            if((fx - ox) * (fx - ox) + (fy - oy) * (fy - oy) < (frad + orad) * (frad + orad))
                return true;
            break;
        }
        return false;
    }

    public boolean isVisited()
    {
        return visited;
    }

    public int getKind()
    {
        return kind;
    }

    public void markVisited()
    {
        visited = true;
    }

}

/**
 * Hotspot of kind 1 carrying a numeric id that selects a string from MainCanvas's string table.
 */
public class MessageHotspot extends Hotspot
{

    private int id;

    public MessageHotspot(int x, int y, int width, int height, int id)
    {
        super(x, y, width, height, 1);
        this.id = id;
    }

    public int getId()
    {
        return id;
    }

    public String getMessage()
    {
        // Ids 1 to 13 map to string indices 40 to 52, i.e. id + 39; e.g. id 5 gives string 44. Any
        // other id, including 0 or negatives, falls through to a fixed English text.
        switch(id)
        {
        case 1:
            return MainCanvas.getInstance().getString(40);

        case 2:
            return MainCanvas.getInstance().getString(41);

        case 3:
            return MainCanvas.getInstance().getString(42);

        case 4:
            return MainCanvas.getInstance().getString(43);

        case 5:
            return MainCanvas.getInstance().getString(44);

        case 6:
            return MainCanvas.getInstance().getString(45);

        case 7:
            return MainCanvas.getInstance().getString(46);

        case 8:
            return MainCanvas.getInstance().getString(47);

        case 9:
            return MainCanvas.getInstance().getString(48);

        case 10:
            return MainCanvas.getInstance().getString(49);

        case 11:
            return MainCanvas.getInstance().getString(50);

        case 12:
            return MainCanvas.getInstance().getString(51);

        case 13:
            return MainCanvas.getInstance().getString(52);
        }
        return "Invalid hotspot id";
    }
}

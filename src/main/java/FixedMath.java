/**
 * Integer and fixed-point math helpers, plus a thin reader over BaseCanvas's shared record.
 * openDataAt selects a ResourcePack record and rewinds the shared offset, the read methods consume
 * that record in sequence, and closeData drops it. loadSineTable uses the reader once to build a
 * 256-step sine table. sin, cos and their raw variants index that table, so it must be loaded
 * before any of them runs.
 */
public class FixedMath
{

    public FixedMath()
    {
    }

    // octagonal approximation of sqrt(x*x + y*y)
    public static int approxDistance(int x, int y)
    {
        if(x < 0)
            x = -x;
        if(y < 0)
            y = -y;
        int min;
        int max;
        if(x < y)
        {
            min = x;
            max = y;
        } else
        {
            min = y;
            max = x;
        }
        // E.g. x=3, y=4 gives (4*1007 + 3*441 + 512) >> 10 = 5863 >> 10 = 5; the shift applies to
        // the whole sum.
        return max * 1007 + min * 441 + 512 >> 10;
    }

    public static int intSqrt(int n)
    {
        int i = 0;
        int root = 0;
        // Subtracts successive root values from about n/2 until the remainder drops to root or
        // below. E.g. for n=16, i goes 8, 8, 7, 5, 2 while root climbs to 4. Zero or negative n
        // returns 0.
        for(i = n + 1 >> 1; i > root; i -= root++);
        return root;
    }

    public static int sign(int x)
    {
        // The sign bit makes this -1 for negatives and 1 otherwise, including zero.
        return -((x >>> 31) * 2 - 1);
    }

    public static void nullAll(Sprite arr[])
    {
        if(arr == null)
            return;
        for(int ii = 0; ii < arr.length; ii++)
            arr[ii] = null;

    }

    public static void openDataAt(int addr)
    {
        BaseCanvas.currentRecord = ResourcePack.getBytes(addr);
        BaseCanvas.recordOffset = 0;
    }

    public static byte readByte()
    {
        return BaseCanvas.readByte();
    }

    public static short readShort()
    {
        return BaseCanvas.readShort();
    }

    public static int readInt()
    {
        return BaseCanvas.readInt();
    }

    public static void closeData()
    {
        BaseCanvas.currentRecord = null;
    }

    // builds a 256-entry sine table from the stored first quadrant
    public static void loadSineTable()
    {
        sineTable = new short[256];
        openDataAt(6144);
        for(int ii = 0; ii < 64; ii++)
        {
            short val = readShort();
            // Stored samples are shifted left by 4, and the third quadrant is the negated first.
            sineTable[ii] = (short)(val << 4);
            sineTable[ii + 128] = (short)-(val << 4);
        }

        for(int ii = 0; ii < 64; ii++)
        {
            // The second and fourth quadrants mirror the first, e.g. entry 64 copies entry 63.
            sineTable[ii + 64] = sineTable[64 - ii - 1];
            sineTable[ii + 192] = (short)-sineTable[64 - ii - 1];
        }

        closeData();
    }

    public static int sin(int idx)
    {
        // The mask wraps any index, negative ones too, onto the 256 steps.
        return 100 * sineTable[idx & 0xff] / 100;
    }

    public static int sinRaw(int idx, boolean b)
    {
        return sineTable[idx & 0xff];
    }

    public static int cos(int idx)
    {
        // 64 steps is a quarter of the table, so cosine is sine a quarter turn ahead.
        return sin(idx + 64);
    }

    public static int cosRaw(int idx, boolean b)
    {
        return sinRaw(idx + 64, false);
    }

    public static void debug(String text)
    {
    }

    public static float sqrt(float x)
    {
        return (float)Math.sqrt(x);
    }

    public static int abs(int x)
    {
        return Math.abs(x);
    }

    public static float abs(float x)
    {
        return Math.abs(x);
    }

    public static String messages[] = new String[5];
    private static short sineTable[];
 
}

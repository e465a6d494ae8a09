/*
 * Loads resources from pack files into shared static arrays. The bits of an id above 10 pick the
 * pack and the low 10 bits pick the entry. ensurePack reads the pack file's size table and data
 * block. An entry's bytes then start at the sum of the sizes before it. Images are built from
 * those bytes, with an optional palette swapped in for the call. Sprite sheets combine such an
 * image with a column-ordered region table. Loading another pack replaces all shared arrays.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ResourcePack
{
    private static ResourcePack instance;
    /**
     * -1 means no pack loaded. Ids with pack bits 0 never trigger a load and read whatever pack is
     * current.
     */
    public static int currentPack = -1;
    public static int[] sizes;
    public static byte[] data;
    public static byte[] indexData;
    private static boolean[] flags;
    private static int dataOffset;
    private static StringBuffer nameBuffer = new StringBuffer(8);

    private static ResourcePack getInstance()
    {
        if (instance == null)
            instance = new ResourcePack();
        return instance;
    }

    private ResourcePack()
    {
    }

    public static Sprite[] loadSprites(int id)
    {
        return loadSpritesWithData(id, null);
    }

    public static Sprite[] loadSpritesWithData(int id, byte[] palette)
    {
        Sprite[] sprites;
        try
        {
            DataInputStream stream = getStream(id);
            char imageId = stream.readChar();
            stream.readByte();
            // The stored length includes the two chars read next, so 4 is subtracted to get the
            // table's own size.
            byte[] table = new byte[stream.readShort() - 4];
            char fieldMask = stream.readChar();
            char countBits = stream.readChar();
            stream.readFully(table);
            if (flags == null)
                flags = new boolean[17];
            // Only the low 12 bits give the sprite count.
            int count = countBits & 0xFFF;
            int k = 0;
            while (k < 16)
            {
                // A clear mask bit turns the flag on.
                flags[k] = ((fieldMask >> k & 0x1) == 0);
                k++;
            }
            int flagIndex = 5;
            k = 0;
            // Per-field width: 0 = absent, 1 = one byte, 2 = two bytes
            int[] fieldSizes = new int[10];

            // Ten fields in groups of 2, 4 and 4. Flags 0..2 say whether a group is present, and
            // width flags from index 5 on are used only by present groups. Example: a mask of 0
            // makes every field two bytes wide.
            for (int group = 0; group < 3; group++)
                for (int field = 0; field < (group == 0 ? 2 : 4); field++)
                    fieldSizes[(k++)] = (flags[group] ? (flags[(flagIndex++)] ? 2 : 1) : 0);

            Image image = getImageWithData(imageId, palette);
            int offset = 0;
            short[] values = new short[10];
            sprites = new Sprite[count];

            for (int index = 0; index < count; index++)
            {
                sprites[index] = new Sprite(image);
                offset = 0;
                for (int f = 0; f < values.length; f++)
                {
                    int value = 0;
                    int shift = fieldSizes[f] - 1;
                    if (shift >= 0)
                    {
                        // Each field is stored as one column of all sprites' values. Example: with
                        // count 3, a one-byte field 0 and index 1, pos is 1. The offset then moves
                        // to 1 + 2 = 3, the start of the next column.
                        int pos = offset + (index << shift);
                        if (shift == 0)
                        {
                            value = table[pos];
                            // Fields 0, 1, 6 and 7 keep their sign; the other one-byte fields
                            // become 0..255.
                            if ((f > 1) && (f != 6) && (f != 7))
                                value &= 255;
                        }
                        else
                        {
                            // Two-byte values are big-endian, and the short cast below turns
                            // values of 32768 or more negative.
                            value = (table[pos] & 0xFF) << 8 | table[(pos + 1)] & 0xFF;
                        }
                        offset = pos + (count - index << shift);
                    }
                    values[f] = ((short)value);
                }
                sprites[index].setRegion(values);
            }
        }
        catch (Exception e)
        {
            sprites = null;
        }
        return sprites;
    }

    public static Image createImage(byte[] buffer, int offset, int length)
    {
        return Image.createImage(buffer, offset, length);
    }

    public static Image getImage(int id)
    {
        return getImageWithData(id, null);
    }

    public static Image getImageWithData(int id, byte[] palette)
    {
        ensurePack(id);
        int index = id & 0x3FF;
        // The palette is swapped in before createImage and swapped again after. Both the data
        // bytes and the caller's array end up as they were.
        int offset = getOffset(index);
        swapData(data, offset, palette);
        Image image = createImage(data, offset, sizes[index]);
        swapData(data, offset, palette);
        return image;
    }

    // Exchanges the image's palette bytes with the given ones (in both directions)
    private static void swapData(byte[] buffer, int offset, byte[] palette)
    {
        int src;
        if (palette != null)
        {
            DataInputStream stream = openStream(buffer, offset, buffer.length - offset);
            try
            {
                // Sets dataOffset to the start of the palette chunk's data. Any read error leaves
                // the bytes untouched.
                findChunkOffset(stream);
                src = 0;
                byte tmp;
                for (int dst = offset + dataOffset; src < palette.length; dst++)
                {
                    tmp = buffer[dst];
                    buffer[dst] = palette[src];
                    palette[(src++)] = tmp;
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    private static int findChunkOffset(DataInputStream stream)
            throws IOException
    {
        // Skips the 8-byte PNG signature. Each chunk has a length, a type, the data and a 4-byte
        // CRC. Example: a 13-byte first chunk moves dataOffset from 8 to 16, and then to 33.
        stream.skip(8L);
        dataOffset = 8;
        while (true)
        {
            int length = stream.readInt();
            int type = stream.readInt();
            dataOffset += 8;
            // "PLTE" chunk
            if (1347179589 == type)
                return length;
            // "IEND" chunk
            if (1229278788 == type)
                return -1;
            stream.skip(length + 4);
            dataOffset += length + 4;
        }
    }

    public static byte[] getBytes(int id)
    {
        ensurePack(id);
        id &= 1023;
        byte[] bytes = new byte[sizes[id]];
        System.arraycopy(data, getOffset(id), bytes, 0, bytes.length);
        return bytes;
    }

    public static DataInputStream getStream(int id)
    {
        ensurePack(id);
        id &= 1023;
        return openStream(data, getOffset(id), sizes[id]);
    }

    private static int getOffset(int index)
    {
        // Example: sizes {10, 20, 5} at index 2 give 30.
        int offset = 0;
        while (--index >= 0)
            offset += sizes[index];
        return offset;
    }

    public static void ensurePack(int id)
    {
        int pack = id >> 10;
        if ((pack != 0) && (pack != currentPack))
        {
            // Clears all shared arrays first. If opening or reading fails, currentPack is still
            // set to this pack, so it is not retried.
            readPackHeader(null);
            if (pack > 0)
                try
                {
                    StringBuffer buffer = nameBuffer;
                    buffer.setLength(0);
                    buffer.append('/');
                    buffer.append("RP");
                    buffer.append(pack);
                    buffer.append(".rp");
                    String name = buffer.toString();
                    DataInputStream stream = new DataInputStream(getInstance().getClass().getResourceAsStream(name));
                    readPackHeader(stream);
                    stream.close();
                }
                catch (Exception e)
                {
                }
            currentPack = pack;
        }
    }

    public static boolean readPackHeader(DataInputStream stream)
    {
        sizes = null;
        indexData = null;
        data = null;
        if (stream == null)
        {
            currentPack = -1;
            return false;
        }
        currentPack = 0;
        boolean ok;
        try
        {
            // The low bit of the first byte picks 2 or 4 bytes per size entry.
            int width = 1 + (stream.read() & 0x1) << 1;
            char count = stream.readChar();
            byte[] sizeBytes = new byte[width * count];
            stream.readFully(sizeBytes);
            sizes = new int[count];
            int total = 0;
            int pos = 0;
            for (int entry = 0; entry < count; entry++)
            {
                // Size entries are big-endian.
                for (int shift = width - 1; shift >= 0; shift--)
                    sizes[entry] |= (0xFF & sizeBytes[(pos++)]) << (shift << 3);
                total += sizes[entry];
            }
            // One index byte follows per entry, then an int length and the data block.
            indexData = new byte[count];
            stream.readFully(indexData);
            data = new byte[stream.readInt()];
            stream.readFully(data);
            return true;
        }
        catch (Exception e)
        {
            ok = false;
        }
        return ok;
    }

    public static DataInputStream openStream(byte[] buffer, int offset, int length)
    {
        return new DataInputStream(new ByteArrayInputStream(buffer, offset, length));
    }
}

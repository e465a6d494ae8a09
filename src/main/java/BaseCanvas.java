import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The phone-facing half of the game screen: the shared byte reader over records and level data,
 * the record store, the string table, bitmap-font text, key and pointer input, the animation
 * table, fades, soft-key labels and the game-loop thread. MainCanvas adds the game itself.
 */
public abstract class BaseCanvas extends Canvas implements Runnable
{
    /**
     * The bytes the static readers work on: a record from openRecord, or a level block from
     * FixedMath.openDataAt. recordOffset is the read cursor.
     */
    public static byte[] currentRecord;
    public static int recordOffset;

    public static byte readByte()
    {
        return currentRecord[recordOffset++];
    }

    // Big-endian, like every other reader of the pack data.
    public static short readShort()
    {
        return (short)(readByte() << 8 | readByte() & 0xFF);
    }

    public static int readInt()
    {
        return readShort() << 16 | readShort() & 0xFFFF;
    }

    /**
     * Each record id is a record store of its own holding one record.
     */
    public byte[] openRecord(int id)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("r" + id, false);
            byte[] bytes = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return bytes;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public void writeRecord(int id, byte[] bytes)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("r" + id, true);
            if (store.getNumRecords() == 0)
                store.addRecord(bytes, 0, bytes.length);
            else
                store.setRecord(1, bytes, 0, bytes.length);
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    public void resetRecord(int id)
    {
        try
        {
            RecordStore.deleteRecordStore("r" + id);
        }
        catch (Exception e)
        {
        }
    }

    // Strings live in pack 1, entry 0: a count, then that many UTF strings.
    private String[] strings;

    public String getString(int id)
    {
        if (strings == null)
        {
            try
            {
                DataInputStream in = ResourcePack.getStream(1024);
                strings = new String[in.readShort()];
                for (int i = 0; i < strings.length; i++)
                    strings[i] = in.readUTF();
            }
            catch (Exception e)
            {
            }
        }
        return strings[id];
    }

    /**
     * The current bitmap font: glyph i draws the character 32 + i; anything outside the table
     * draws as a space.
     */
    private Sprite[] font;

    public void setFonts(Sprite[] glyphs)
    {
        font = glyphs;
    }

    private Sprite glyph(char c)
    {
        return font[c - 32 >= 0 && c - 32 < font.length ? c - 32 : 0];
    }

    public int charWidth(char c)
    {
        return glyph(c).width + 1;
    }

    public int measureText(String text)
    {
        int w = 0;
        for (int i = 0; i < text.length(); i++)
            w += charWidth(text.charAt(i));
        return w;
    }

    public int getLineHeight()
    {
        return glyph('A').height + 3;
    }

    /**
     * Anchors as in Graphics: HCENTER and RIGHT move x, BOTTOM moves y up a line, and 64 centres
     * the line vertically.
     */
    public void drawString(Graphics g, String text, int x, int y, int anchor)
    {
        if ((anchor & Graphics.HCENTER) != 0)
            x -= measureText(text) / 2;
        if ((anchor & Graphics.RIGHT) != 0)
            x -= measureText(text);
        if ((anchor & Graphics.BOTTOM) != 0)
            y -= getLineHeight();
        if ((anchor & 64) != 0)
            y -= getLineHeight() / 2;
        for (int i = 0; i < text.length(); i++)
        {
            glyph(text.charAt(i)).draw(g, x, y, 0);
            x += charWidth(text.charAt(i));
        }
    }

    /**
     * Keys reach handleKey as GameScreen's masks: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 right
     * soft key, 64 left soft key. keyState holds the masks still held.
     */
    public int keyState;

    public int keyMask(int keyCode)
    {
        if (keyCode == -6)
            return 64;
        if (keyCode == -7)
            return 32;
        try
        {
            switch (getGameAction(keyCode))
            {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
            }
        }
        catch (Exception e)
        {
        }
        return 0;
    }

    protected synchronized void keyPressed(int keyCode)
    {
        int mask = keyMask(keyCode);
        keyState |= mask;
        if (mask == 16)
            pressKey((byte)FIRE);
        if (mask != 0)
            handleKey(mask);
    }

    protected synchronized void keyReleased(int keyCode)
    {
        int mask = keyMask(keyCode);
        keyState &= ~mask;
        if (mask == 16)
            releaseKey((byte)FIRE);
    }

    public abstract void handleKey(int mask);

    /**
     * Event codes are the game actions (1 up, 2 left, 5 right, 6 down, 8 fire) and a few of the
     * game's own. A touch region raises its code as the matching key does; a held code is a flag.
     */
    private int enabledEvents;
    private int heldEvents;
    private int[] regions = new int[25];
    private int regionCount;
    private boolean pointerLocked;
    private int clipX, clipY, clipW, clipH;
    private int pointerState;
    private int pointerY;

    public void enableEvent(byte code)
    {
        enabledEvents |= 1 << code;
    }

    public void clearEvents()
    {
        regionCount = 0;
        pointerState = 0;
    }

    public void addRegion(int x, int y, int w, int h, byte code)
    {
        regions[regionCount * 5] = x;
        regions[regionCount * 5 + 1] = y;
        regions[regionCount * 5 + 2] = w;
        regions[regionCount * 5 + 3] = h;
        regions[regionCount * 5 + 4] = code;
        regionCount++;
    }

    public void setPointerLocked(boolean locked)
    {
        pointerLocked = locked;
    }

    public void setClipRect(int x, int y, int w, int h)
    {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    public boolean isPointerDown()
    {
        return pointerState != 0;
    }

    public int getPointerState()
    {
        return pointerState;
    }

    public int getPointerY()
    {
        return pointerY;
    }

    public void pressKey(byte code)
    {
        heldEvents |= 1 << code;
    }

    public void releaseKey(byte code)
    {
        heldEvents &= ~(1 << code);
    }

    public boolean isFlagSet(byte code)
    {
        return (heldEvents & 1 << code) != 0;
    }

    private static final int[] EVENT_MASKS = {0, 1, 4, 0, 0, 8, 2, 0, 16};

    protected synchronized void pointerPressed(int x, int y)
    {
        pointerY = y;
        touch(false);
        for (int i = 0; i < regionCount; i++)
        {
            int code = regions[i * 5 + 4];
            if (x >= regions[i * 5] && y >= regions[i * 5 + 1] && x < regions[i * 5] + regions[i * 5 + 2]
                    && y < regions[i * 5 + 1] + regions[i * 5 + 3] && (enabledEvents & 1 << code) != 0)
            {
                handleKey(code < EVENT_MASKS.length ? EVENT_MASKS[code] : 0);
                return;
            }
        }
        // A locked pointer inside the clip rectangle is kept for the game to read.
        if (pointerLocked && x >= clipX && y >= clipY && x < clipX + clipW && y < clipY + clipH)
            pointerState = 1;
    }

    protected synchronized void pointerDragged(int x, int y)
    {
        pointerY = y;
        touch(true);
    }

    protected synchronized void pointerReleased(int x, int y)
    {
        pointerY = y;
    }

    /**
     * A press (false) starts a drag and each drag step (true) follows it.
     */
    public abstract void touch(boolean drag);

    /**
     * One table of animation slots. A set (loadAnimations) is a pack entry: a count, then per
     * animation its frame count, a loop flag and per frame the sprite, the time in ms and the
     * movement in pixels applied when the frame ends. startTransition binds an animation of a
     * loaded set to a slot and restarts it; updateTimer advances it and is false once a
     * non-looping animation has ended; shiftX and shiftY hold the last update's movement.
     */
    private Hashtable animationSets = new Hashtable();
    private short[][] slotAnimation = new short[94][];
    private int[] slotFrame = new int[94];
    private int[] slotTime = new int[94];
    public int shiftX, shiftY;

    public void loadAnimations(int setId)
    {
        try
        {
            DataInputStream in = ResourcePack.getStream(setId);
            short[][] set = new short[in.readShort()][];
            for (int a = 0; a < set.length; a++)
            {
                int frames = in.readShort();
                set[a] = new short[2 + frames * 4];
                set[a][0] = (short)frames;
                set[a][1] = in.readByte();
                for (int i = 2; i < set[a].length; i++)
                    set[a][i] = in.readShort();
            }
            animationSets.put(new Integer(setId), set);
        }
        catch (Exception e)
        {
        }
    }

    public void startTransition(int id, int setId, int index)
    {
        slotAnimation[id] = ((short[][])animationSets.get(new Integer(setId)))[index];
        slotFrame[id] = 0;
        slotTime[id] = 0;
    }

    public boolean updateTimer(int id, int delta)
    {
        shiftX = 0;
        shiftY = 0;
        short[] a = slotAnimation[id];
        if (a == null)
            return false;
        slotTime[id] += delta;
        while (slotFrame[id] < a[0] && slotTime[id] >= a[3 + slotFrame[id] * 4])
        {
            slotTime[id] -= a[3 + slotFrame[id] * 4];
            shiftX += a[4 + slotFrame[id] * 4];
            shiftY += a[5 + slotFrame[id] * 4];
            slotFrame[id]++;
            if (slotFrame[id] == a[0] && a[1] == 1)
                slotFrame[id] = 0;
        }
        return slotFrame[id] < a[0];
    }

    // An ended animation keeps showing its last frame.
    public void drawSpriteFrame(Graphics g, Sprite[] frames, int id, int x, int y, int trans)
    {
        short[] a = slotAnimation[id];
        if (a != null)
            frames[a[2 + Math.min(slotFrame[id], a[0] - 1) * 4]].draw(g, x, y, trans);
    }

    /**
     * Fade modes: 0 none, 1 fading in, then 2 done, 3 fading out, then 4 done (black).
     */
    private int fadeMode;
    private int fadeLength;
    private int fadeTime;
    private int[] fadeRow;

    public void setFade(int mode, int ms)
    {
        fadeMode = mode;
        fadeLength = ms;
        fadeTime = 0;
    }

    public int getFade()
    {
        return fadeMode;
    }

    private void updateFade(int delta)
    {
        fadeTime += delta;
        if ((fadeMode == 1 || fadeMode == 3) && fadeTime >= fadeLength)
            fadeMode++;
    }

    private void paintFade(Graphics g)
    {
        int alpha = fadeMode == 1 ? 255 - 255 * fadeTime / fadeLength : fadeMode == 3 ? 255 * fadeTime / fadeLength : fadeMode == 4 ? 255 : 0;
        if (alpha <= 0)
            return;
        if (fadeRow == null)
            fadeRow = new int[Viewport.screenWidth];
        for (int i = 0; i < fadeRow.length; i++)
            fadeRow[i] = Math.min(alpha, 255) << 24;
        Image row = Image.createRGBImage(fadeRow, fadeRow.length, 1, true);
        for (int y = 0; y < Viewport.screenHeight; y++)
            g.drawImage(row, 0, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * The soft-key labels, left and right, null for none, drawn in labelFont; showBar also draws
     * the bar behind them.
     */
    public String[] labelText = new String[2];
    private Sprite[] labelFont;
    private boolean showBar;

    public void setSoundTrack(int left, int right)
    {
        labelText[0] = left < 0 ? null : getString(left);
        labelText[1] = right < 0 ? null : getString(right);
    }

    public void showSprites(Sprite[] fontSprites, boolean show)
    {
        labelFont = fontSprites;
        showBar = show;
    }

    private void paintLabels(Graphics g)
    {
        if (showBar)
        {
            g.setColor(0x2D7A1E);
            g.fillRect(0, Viewport.clipTop + 15, Viewport.screenWidth, 20);
        }
        if (labelFont == null)
            return;
        setFonts(labelFont);
        if (labelText[0] != null)
            drawString(g, labelText[0], 3, Viewport.screenHeight - 4, Graphics.LEFT | Graphics.BOTTOM);
        if (labelText[1] != null)
            drawString(g, labelText[1], Viewport.screenWidth - 3, Viewport.screenHeight - 4, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * The sound setting, loaded from and written to record 20, and the player that obeys it.
     */
    public static boolean soundOn = true;
    public static SoundPlayer soundPlayer;

    /**
     * false only asks for the current setting, which soundOn already holds; true stores it.
     */
    public void applyState(boolean store)
    {
        if (store)
            writeRecord(20, new byte[] {(byte)(soundOn ? 1 : 0)});
    }

    public boolean isSoundOn()
    {
        return soundOn;
    }

    /**
     * The game loop: about 25 updates and repaints a second while the canvas is shown.
     */
    private volatile Thread loop;

    protected void showNotify()
    {
        if (loop == null)
        {
            loop = new Thread(this);
            loop.start();
        }
    }

    protected void hideNotify()
    {
        loop = null;
    }

    public void run()
    {
        long last = System.currentTimeMillis();
        while (loop == Thread.currentThread())
        {
            long now = System.currentTimeMillis();
            tick((int)(now - last));
            last = now;
            repaint();
            serviceRepaints();
            try
            {
                Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    /**
     * One step of the game, then the fade clock.
     */
    public synchronized void tick(int delta)
    {
        update(delta);
        updateFade(delta);
    }

    public abstract void update(int delta);

    public abstract void paintScreen(Graphics g);

    protected synchronized void paint(Graphics g)
    {
        paintScreen(g);
        paintFade(g);
        paintLabels(g);
    }

    /**
     * 3 shuts the game down: the loop stops and the sound player closes.
     */
    public void setState(int state)
    {
        if (state == 3)
        {
            loop = null;
            if (soundPlayer != null)
                soundPlayer.shutdown();
        }
    }
}

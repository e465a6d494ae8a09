/*
 * Checks the start-up prompt and the helpers under the menus: records and their static readers,
 * text measuring and wrapping, key masks, transition timers and the show and hide notifications.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameTestBase
{
    @Test
    public void startsAtThePromptWithBothSoftKeys()
    {
        assertEquals(240, Viewport.screenWidth);
        assertEquals(10, game.menu.getState());
        assertEquals(game.getString(22), game.labelText[0]);
        assertEquals(game.getString(23), game.labelText[1]);
    }

    @Test
    public void recordsRoundTripThroughTheStaticReaders()
    {
        game.writeRecord(99, new byte[] {1});
        // The second write replaces the first; readInt is big-endian, so 12 34 AB CD gives
        // 0x1234ABCD and FF FF FF FE gives -2 in two's complement, then readByte takes the 7.
        game.writeRecord(99, new byte[] {0x12, 0x34, (byte)0xAB, (byte)0xCD, -1, -1, -1, -2, 7}); // replaces
        BaseCanvas.currentRecord = game.openRecord(99);
        BaseCanvas.recordOffset = 0;
        assertEquals(0x1234ABCD, BaseCanvas.readInt());
        assertEquals(-2, BaseCanvas.readInt());
        assertEquals(7, BaseCanvas.readByte());
        game.resetRecord(99);
        assertNull(game.openRecord(99));
    }

    @Test
    public void textIsMeasuredByGlyphAndWrappedToThePanel()
    {
        game.setFonts(MainCanvas.dialogSprites);
        String odd = "Ab\n\u00e9"; // a control and a non-table character draw as a space
        // Both the newline and the accented letter are measured as a space each.
        assertEquals(game.charWidth('A') + game.charWidth('b') + 2 * game.charWidth(' '), game.measureText(odd));
        String text = game.getString(11);
        // 100 pixels wide and two lines tall, so the text wraps to more lines than show.
        TextPanel panel = game.createTextBox(game, MainCanvas.dialogSprites, text, 0, 0, 100, 2 * game.getLineHeight());
        assertTrue(panel.lines.length > 2);
        for (int i = 0; i < panel.lines.length; i++)
            assertTrue(panel.lines[i], game.measureText(panel.lines[i]) <= 100);
        assertEquals(text, String.join(" ", panel.lines));
        // Two lines show; Down scrolls to the last line and stops, Up back to the first.
        for (int i = 0; i < panel.lines.length; i++)
            panel.scroll(2);
        // scroll(2) moves down and scroll(1) up, both clamped: with 5 lines the first line shown
        // stops at 3.
        assertEquals(panel.lines.length - 2, panel.firstLine);
        for (int i = 0; i < panel.lines.length; i++)
            panel.scroll(1);
        assertEquals(0, panel.firstLine);
    }

    @Test
    public void keysMapToTheGameMasks()
    {
        int[] actions = {UP, DOWN, LEFT, RIGHT, FIRE};
        // Up, Down, Left, Right and Fire give bits 1, 2, 4, 8 and 16.
        for (int i = 0; i < actions.length; i++)
            assertEquals(1 << i, game.keyMask(game.getKeyCode(actions[i])));
        assertEquals(32, game.keyMask(RIGHT_SOFT));
        assertEquals(64, game.keyMask(LEFT_SOFT));
        assertEquals(0, game.keyMask(12345));
    }

    @Test
    public void aPanelAnimationEndsWhileTheOpenOneLoops()
    {
        game.startTransition(90, 8193, 3);
        // Mode 3 still runs after 40 ms and has ended 200 ms later, while mode 4 still runs after
        // 5000 ms.
        assertTrue(game.updateTimer(90, 40));
        assertFalse(game.updateTimer(90, 200));
        game.startTransition(91, 8193, 4);
        assertTrue(game.updateTimer(91, 5000));
        assertFalse(game.updateTimer(93, 40)); // no animation bound to the slot
    }

    @Test
    public void notifiesTwiceAndShutdownRaiseNothing()
    {
        game.showNotify();
        game.showNotify();
        game.hideNotify();
        game.hideNotify();
        // setState(3) is the shutdown step and leaves the sound player disabled.
        game.setState(3);
        assertFalse(MainCanvas.soundPlayer.isEnabled());
    }
}

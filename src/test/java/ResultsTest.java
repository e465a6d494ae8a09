/*
 * Writes result records and checks what the menu makes of them: stored times in level select, the
 * unlocked level count, the time format, distinct record ids and the confirmed reset. Results live
 * under the scoreTable ids, the sound setting under 20 and progress under PROGRESS; rebuild
 * rereads them all.
 */
import static org.junit.Assert.*;

import java.util.HashSet;

import org.junit.Test;

public class ResultsTest extends GameTestBase
{
    /**
     * Progress record id, one past the last level's result id.
     */
    static final int PROGRESS = MainCanvas.scoreTable[19] + 1;

    /** Stores a result record for level with only its time set. */
    static void write(int level, int ms)
    {
        byte[] bytes = new byte[24];
        // Big-endian time in the first four bytes: the shift is 24 - 8 * i, so 125430 (0x0001E9F6)
        // becomes 0x00, 0x01, 0xE9, 0xF6.
        for (int i = 0; i < 4; i++)
            bytes[i] = (byte)(ms >> 24 - 8 * i);
        game.writeRecord(MainCanvas.scoreTable[level], bytes);
    }

    static void clear()
    {
        for (int i = 0; i < 20; i++)
            game.resetRecord(MainCanvas.scoreTable[i]);
    }

    /** Rebuilds the menu lists from the records, as the menu does when it loads. */
    static int rebuild()
    {
        game.menu.buildMenu();
        game.menu.model.enterGroup(1);
        // buildMenu recounts the unlocked levels from the records; entering group 1 puts the model
        // back on the main list.
        return game.menu.levelCount;
    }

    @Test
    public void levelSelectShowsTheStoredResult()
    {
        toMenu();
        clear();
        write(0, 125430);
        game.levelIndex = 1; // played on, so Play opens level select
        rebuild();
        press(FIRE);
        assertEquals(11, game.menu.getState());
        assertEquals(game.formatTime(125430), game.timeText);
        press(RIGHT);
        assertEquals(1, game.menu.levelIndex);
        // Level 1 has no record, so its time shows as zero.
        assertEquals("0:00:00", game.timeText);
        press(RIGHT_SOFT);
        assertEquals(2, game.menu.getState());
    }

    @Test
    public void timeIsFormattedAsMinutesSecondsCentiseconds()
    {
        // 125430 ms is 2 minutes, 5 seconds and 430 ms, shown as 43 centiseconds; minutes take as
        // many digits as they need.
        assertEquals("2:05:43", game.formatTime(125430));
        assertEquals("0:59:07", game.formatTime(59070));
        assertEquals("10:00:00", game.formatTime(600000));
    }

    @Test
    public void resultRecordIdsAreDistinctFromSoundAndProgress()
    {
        HashSet ids = new HashSet();
        for (int i = 0; i < 20; i++)
        {
            int id = MainCanvas.scoreTable[i];
            assertTrue(ids.add(id));
            assertNotEquals(20, id);
            assertNotEquals(PROGRESS, id);
        }
        assertEquals(20, ids.size());
    }

    @Test
    public void levelCountStopsAtTheFirstUnplayedLevel()
    {
        toMenu();
        clear();
        write(0, 1000);
        write(1, 1000);
        write(3, 1000);
        // Levels 0 and 1 played give 3, the run from level 0 plus the next; level 3's record past
        // the gap adds nothing.
        assertEquals(3, rebuild());
        write(2, 0); // a zero time counts as unplayed
        assertEquals(3, rebuild());
        for (int i = 0; i < 20; i++)
            write(i, 1000);
        assertEquals(20, rebuild());
        // With every level played the first entry's label is string 35; after a reset it is string
        // 36.
        assertEquals(game.getString(35), game.menu.model.getObjectArray()[0]);
    }

    @Test
    public void resetProgressClearsResultsOnlyWhenConfirmed()
    {
        toMenu();
        for (int i = 0; i < 20; i++)
            write(i, 1000);
        game.writeRecord(PROGRESS, new byte[] {5, 0});
        game.levelIndex = 5;
        rebuild();
        press(DOWN);
        press(FIRE); // Options
        press(DOWN);
        press(FIRE); // Reset progress
        assertEquals(13, game.menu.getState());
        // Left soft is ignored while the confirm panel opens; Right soft then cancels with every
        // record kept.
        press(LEFT_SOFT); // the panel is still opening
        run(200);
        press(RIGHT_SOFT);
        assertEquals(2, game.menu.getState());
        assertEquals(3, game.menu.model.currentGroupId());
        assertNotNull(game.openRecord(MainCanvas.scoreTable[19]));
        assertNotNull(game.openRecord(PROGRESS));
        press(DOWN);
        press(FIRE);
        run(200);
        // Confirmed, the reset deletes all 20 results and the progress record, sets levelIndex to
        // 0 and leaves one level unlocked.
        press(LEFT_SOFT);
        for (int i = 0; i < 20; i++)
            assertNull(game.openRecord(MainCanvas.scoreTable[i]));
        assertNull(game.openRecord(PROGRESS));
        assertEquals(0, game.levelIndex);
        assertEquals(1, game.menu.levelCount);
        assertEquals(game.getString(36), game.menu.model.getObjectArray()[0]);
        assertEquals(2, game.menu.getState()); // the panel closed back to Options
        assertEquals(3, game.menu.model.currentGroupId());
        press(RIGHT_SOFT); // and Back leaves Options for the main list
        assertEquals(1, game.menu.model.currentGroupId());
        assertEquals(game.getString(36), game.menu.model.getObjects()[0]);
    }
}

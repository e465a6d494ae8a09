/*
 * Plays real levels from the main menu: toMenu reaches the list, play starts and loads a level,
 * and run steps 40 ms frames while keys are held or pressed. The tests then read the player's
 * fixed-point position, the view angle, the pause menu, the running time and the stored result,
 * and take menu state 6 as the screen that follows reaching a goal.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelTest extends GameTestBase
{
    @Test
    public void everyLevelLoadsFromItsPackAndRollsRightToItsGoal()
    {
        for (int i = 0; i < 20; i++)
        {
            toMenu();
            play(i);
            assertEquals("level " + i, 24, game.level.loadStep);
            assertEquals(1, game.players.size());
            hold(RIGHT, true);
            // At most 500 frames, 20 seconds of game time; the loop ends early once game.level is
            // null.
            for (int f = 0; f < 500 && game.level != null; f++)
            {
                // Fire jumps off a gate or train, and over level 14's tree (x 560)
                Character p = (Character)game.players.elementAt(0);
                // && binds before ||, so Fire goes on every frame in state 6, or in level 14 while
                // the pixel x (posX >> 12) lies within 15 of 510; for example x 500 is 10 away and
                // presses.
                if (p.getState() == 6 || i == 14 && Math.abs((p.posX >> 12) - 510) < 15)
                    press(FIRE);
                run(40);
            }
            hold(RIGHT, false);
            assertEquals("level " + i, 6, game.menu.getState());
        }
    }

    @Test
    public void playerLandsAndRollsRightUnderARightTilt()
    {
        toMenu();
        Character player = play(0);
        run(1000);
        int x = player.posX;
        // + binds before >>, so this is the pixel y of the player's bottom, posY + size, allowed 2
        // pixels off.
        assertEquals(200, player.posY + player.size >> 12, 2); // level 1's floor is flat at y 200
        run(400);
        assertEquals(x, player.posX); // a level world lets it rest
        int y = player.posY;
        press(FIRE); // jumps from the next frame on, then lands again
        run(120);
        // Three 40 ms frames after Fire the player must be over 4 pixels (4 << 12 in fixed point)
        // above its resting y.
        assertTrue(player.posY < y - (4 << 12));
        run(1500);
        assertEquals(y, player.posY, 1 << 12);
        hold(RIGHT, true);
        run(1000);
        assertEquals(32, MainCanvas.viewAngle);
        assertTrue(player.posX > x + (20 << 12));
        assertEquals(200, player.posY + player.size >> 12, 2);
        hold(RIGHT, false);
        run(800);
        assertEquals(0, MainCanvas.viewAngle);
        quit();
    }

    @Test
    public void reachingTheGoalStoresTheResultWithTheMarkersOnThePath()
    {
        // Clears the progress record, one id past the last result id, so the final check can find
        // 1 in its first byte after level 1 ends.
        game.resetRecord(MainCanvas.scoreTable[19] + 1);
        game.levelIndex = 0;
        toMenu();
        play(0);
        hold(RIGHT, true);
        for (int i = 0; i < 300 && game.level != null; i++)
            run(40);
        hold(RIGHT, false);
        assertEquals(6, game.menu.getState());
        // The static readers read from currentRecord at recordOffset, so both are set first; each
        // readInt takes the next four bytes.
        BaseCanvas.currentRecord = game.openRecord(MainCanvas.scoreTable[0]);
        BaseCanvas.recordOffset = 0;
        int[] r = new int[6];
        for (int i = 0; i < 6; i++)
            r[i] = BaseCanvas.readInt();
        assertEquals(MainCanvas.totalTimeMs, r[0]);
        assertTrue(r[0] > 0);
        assertEquals(2, r[2]); // level 1 has two markers (tools/packs.py LEVELS[0])
        assertEquals(2, r[1]);
        // For example r1 2, r3 0, r4 0 and a time of 30000 ms give 200 + 1000 - 300 = 900.
        assertEquals(r[1] * 100 + r[3] * 500 + r[4] * 200 + 1000 - r[0] / 100, r[5]);
        assertEquals(1, game.openRecord(MainCanvas.scoreTable[19] + 1)[0]);
        press(FIRE);
        assertEquals(2, game.menu.getState());
    }

    @Test
    public void inGameMenuPausesAndResumes()
    {
        toMenu();
        play(0);
        press(RIGHT_SOFT);
        assertNotNull(game.pauseMenu);
        long t = MainCanvas.totalTimeMs;
        run(400);
        assertEquals(t, MainCanvas.totalTimeMs);
        press(FIRE);
        assertNull(game.pauseMenu);
        run(80);
        assertTrue(MainCanvas.totalTimeMs > t);
        game.hideNotify(); // the phone hiding the game pauses it too
        assertNotNull(game.pauseMenu);
        press(RIGHT_SOFT); // back resumes
        assertNull(game.pauseMenu);
        quit();
        assertNull(game.level);
        assertEquals(2, game.menu.getState());
    }
}

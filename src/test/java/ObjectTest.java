import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The level objects' rules, played with the keys in the levels that hold them (tools/packs.py
 * OBJECTS; level i here is LEVELS[i] there).
 */
public class ObjectTest extends GameTestBase
{
    static Character player()
    {
        return (Character)game.players.elementAt(0);
    }

    /** Runs 40 ms frames while the level lasts, at most ms milliseconds in all. */
    static void runLevel(int ms)
    {
        for (int t = 0; t < ms && game.level != null; t += 40)
            run(40);
    }

    @Test
    public void aVehicleTouchedIsCountedInTheStoredResult()
    {
        toMenu();
        play(16);
        hold(RIGHT, true);
        runLevel(20000);
        hold(RIGHT, false);
        assertEquals(6, game.menu.getState());
        BaseCanvas.currentRecord = game.openRecord(MainCanvas.scoreTable[16]);
        BaseCanvas.recordOffset = 16;
        assertEquals(1, BaseCanvas.readInt());
    }

    @Test
    public void aChaserGrabsAndHoldsThePlayerThenShrinksIt()
    {
        toMenu();
        Character p = play(6);
        hold(RIGHT, true);
        while (p.posX >> 12 < 110) // past the creature, which grows the player
            run(40);
        hold(RIGHT, false);
        int size = p.size;
        for (int i = 0; i < 100 && p.getState() != 9; i++)
            run(40);
        assertEquals(9, p.getState());
        int x = p.posX;
        run(2000);
        assertEquals(9, p.getState()); // held in place
        assertEquals(size, p.size);
        run(1200);
        assertEquals(0, p.getState());
        assertEquals(size - (2 << 12), p.size);
        assertNotNull(game.level);
        quit();
    }

    @Test
    public void aCheckpointPassedBringsThePlayerBackAfterAFall()
    {
        toMenu();
        Character p = play(3);
        hold(RIGHT, true);
        while (p.posX >> 12 < 200)
            run(40);
        hold(RIGHT, false);
        hold(LEFT, true); // back over the checkpoint and off the level's left end
        int x = p.posX, least = x;
        for (int i = 0; i < 150 && p.posX - x < 40 << 12; i++) // until it is put back
        {
            least = Math.min(least, x = p.posX);
            run(40);
        }
        hold(LEFT, false);
        assertTrue(least < 30 << 12);
        assertNotNull(game.level);
        assertSame(p, player());
        assertEquals(150, p.posX >> 12, 20); // the checkpoint's centre
        quit();
    }

    @Test
    public void fireJumpsOffAGateAndATrainAtTheTop()
    {
        for (int level = 11; level <= 19; level += 8)
        {
            toMenu();
            Character p = play(level);
            run(3500); // lands on it and is lifted
            assertEquals(6, p.getState());
            int y = p.posY;
            run(400);
            assertEquals("held at the top", y, p.posY);
            hold(RIGHT, true);
            run(400); // the world turns, and Fire jumps along the tilt
            press(FIRE);
            run(1000);
            assertEquals(0, p.getState());
            assertTrue(p.posX > 150 << 12); // out of its reach
            runLevel(10000);
            hold(RIGHT, false);
            assertEquals(6, game.menu.getState());
        }
    }

    @Test
    public void aTrainBoardedAgainWaitsBeforeItLifts()
    {
        toMenu();
        Character p = play(19);
        Train train = game.level.platforms[0];
        for (int i = 0; i < 200 && (train.phase != 2 || train.timer < 1700); i++)
            run(40); // lifted, and near the end of the pause on top
        press(FIRE); // straight up, and back down onto the platform on its way down
        run(200);
        for (int i = 0; i < 100 && p.getState() != 6; i++)
            run(40);
        assertEquals(6, p.getState());
        int y = p.posY;
        run(1200);
        assertEquals("held before the lift", y, p.posY);
        run(2000);
        assertTrue(p.posY < y);
        quit();
    }

    @Test
    public void aTreeSplitsAPieceOffAndShrinksThePlayer()
    {
        toMenu();
        Character p = play(14);
        hold(RIGHT, true);
        while (game.players.size() == 1 && p.posX >> 12 < 600)
            run(40);
        hold(RIGHT, false);
        assertEquals(2, game.players.size());
        assertSame(p, player());
        assertEquals(10 << 12, p.size); // grown by the creature to 12, back to 10
        assertEquals(Character.colorAlt, ((Character)game.players.elementAt(1)).color);
        quit();
    }

    @Test
    public void aPropRidesOnThePlayer()
    {
        toMenu();
        Character p = play(18);
        hold(RIGHT, true);
        while (p.getEffects().size() == 0 && p.posX >> 12 < 400)
            run(40);
        assertTrue(p.getEffects().elementAt(0) instanceof Prop);
        runLevel(10000);
        hold(RIGHT, false);
        assertEquals(6, game.menu.getState());
    }

    @Test
    public void aRacePathCarriesThePlayerAlongItsCurve()
    {
        toMenu();
        Character p = play(10);
        hold(RIGHT, true);
        while (p.getState() == 0 && p.posX >> 12 < 300)
            run(40);
        assertEquals(5, p.getState()); // glides from the start point
        int top = p.posY;
        for (int i = 0; i < 200 && p.getState() != 0; i++)
        {
            top = Math.min(top, p.posY);
            run(40);
        }
        assertTrue(top < 130 << 12); // carried up the curve above the floor
        assertEquals(0, p.getState()); // released at its end
        runLevel(10000);
        hold(RIGHT, false);
        assertEquals(6, game.menu.getState());
    }
}

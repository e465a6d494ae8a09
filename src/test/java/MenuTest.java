/*
 * Steps the menu with keys and reads its state number and list model: 10 is the start-up prompt, 8
 * and 9 the splashes, 2 the list, 3 About, 4 a help panel and 14 the exit panel. Group 1 is the
 * main list, 2 help and 3 options, and each test after the first starts from toMenu's first
 * main-list entry.
 */
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Runs in name order, so the test that destroys the MIDlet (and its sound player) runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameTestBase
{
    static int state()
    {
        return game.menu.getState();
    }

    static AnimationSequence model()
    {
        return game.menu.model;
    }

    @Test
    public void promptLeadsThroughTheSplashesToTheMainMenu()
    {
        // Left soft answers the prompt the other way from toMenu's Right soft; the first splash
        // shows after 2.1 s and the second after 3.1 s more.
        press(LEFT_SOFT);
        run(2100);
        assertEquals(8, state());
        run(3100);
        assertEquals(9, state());
        press(FIRE);
        assertEquals(2, state());
        assertEquals(1, model().currentGroupId());
    }

    @Test
    public void cursorMovesWithinTheListAndIgnoredKeysChangeNothing()
    {
        toMenu();
        press(DOWN);
        assertEquals(1, model().cursor);
        // Six more Downs from entry 1 stop at entry 4, the last, rather than wrapping.
        for (int i = 0; i < 6; i++)
            press(DOWN);
        assertEquals(4, model().cursor);
        press(UP);
        // Left is not a list key here, so only Up moves the cursor.
        press(LEFT);
        assertEquals(3, model().cursor);
        assertEquals(2, state());
        assertEquals(1, model().currentGroupId());
    }

    @Test
    public void helpEntryOpensItsPanelAndBackClosesIt()
    {
        toMenu();
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(2, model().currentGroupId());
        press(FIRE);
        assertEquals(4, state());
        assertEquals(0, GameScreen.dialogPhase);
        run(200);
        assertEquals(1, GameScreen.dialogPhase);
        TextPanel panel = game.menu.dialog;
        // The lines joined by single spaces give back string 15, so wrapping drops only the spaces
        // it breaks at.
        assertEquals(game.getString(15), String.join(" ", panel.lines));
        // Every help text fits its panel, so Down has nothing to scroll.
        assertTrue(panel.lines.length <= panel.visibleLines);
        press(DOWN);
        assertEquals(0, panel.firstLine);
        // A word wider than a line is split where the line is full, and no character is lost.
        int width = 3 * game.charWidth('m');
        String[] parts = panel.wrapText(MainCanvas.dialogSprites, width, "mmmmmmmm");
        assertEquals("mmmmmmmm", String.join("", parts));
        for (String part : parts)
            assertTrue(part, part.length() > 0 && game.measureText(part) <= width);
        press(RIGHT_SOFT);
        assertEquals(2, state());
        assertEquals(2, model().currentGroupId());
        run(200);
        // Phase 0 is opening and 1 open; -1 is reached 200 ms after Back.
        assertEquals(-1, GameScreen.dialogPhase);
    }

    @Test
    public void aboutShowsTheVersion()
    {
        toMenu();
        for (int i = 0; i < 3; i++)
            press(DOWN);
        press(FIRE);
        assertEquals(3, state());
        assertEquals("Version " + MainCanvas.version, game.menu.dialog.lines[0]);
        press(RIGHT_SOFT);
        assertEquals(2, state());
    }

    @Test
    public void optionsSwitchMusicAndSound()
    {
        toMenu();
        press(DOWN);
        press(FIRE);
        assertEquals(3, model().currentGroupId());
        boolean music = game.musicOn;
        press(FIRE);
        assertEquals(!music, game.musicOn);
        press(LEFT);
        assertEquals(music, game.musicOn);
        press(DOWN);
        press(DOWN);
        boolean sound = MainCanvas.soundOn;
        press(FIRE);
        assertEquals(!sound, MainCanvas.soundOn);
        // Record 20's first byte holds the new setting: 1 for on, 0 for off.
        assertEquals(sound ? 0 : 1, game.openRecord(20)[0]);
        press(FIRE);
        assertEquals(sound, MainCanvas.soundOn);
        press(RIGHT_SOFT);
        assertEquals(1, model().currentGroupId());
    }

    @Test
    public void z_exitAsksThenDestroysTheMidlet()
    {
        toMenu();
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        assertTrue(midlet instanceof LocoRocoMIDlet);
        press(RIGHT_SOFT);
        // Right soft on the main list opens the exit panel, and pressed again closes it.
        assertEquals(14, state());
        press(RIGHT_SOFT);
        assertEquals(2, state());
        for (int i = 0; i < 4; i++)
            press(DOWN);
        press(FIRE);
        assertEquals(14, state());
        // Left soft confirms only once the panel has opened, so this press leaves the MIDlet its
        // context; after 200 ms it destroys the MIDlet and leaves the sound player disabled.
        press(LEFT_SOFT); // the panel is still opening
        run(40);
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        run(200);
        press(LEFT_SOFT);
        run(40);
        assertNull(MIDletBridge.getMIDletContext(midlet));
        assertFalse(MainCanvas.soundPlayer.isEnabled());
    }
}

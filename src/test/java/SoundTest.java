/*
 * Checks the sound setting through the menu and record 20; playing() reads the sound player's
 * current player, null when none exists, and this class's toMenu takes the prompt's answer key.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest extends GameTestBase
{
    static Player playing() throws Exception
    {
        java.lang.reflect.Field f = SoundPlayer.class.getDeclaredField("currentPlayer");
        // setAccessible lets the reflective read pass the field's access check.
        f.setAccessible(true);
        return (Player)f.get(BaseCanvas.soundPlayer);
    }

    /** Answers the prompt, lets the splashes pass and enters the main menu. */
    static void toMenu(int answer)
    {
        press(answer);
        run(2100);
        press(FIRE);
        press(FIRE);
        run(40);
    }

    @Test
    public void soundSettingRoundTripsThroughRecord20() throws Exception
    {
        game.resetRecord(20);
        toMenu(LEFT_SOFT);
        assertNotNull(playing());
        press(DOWN);
        press(FIRE);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertFalse(MainCanvas.soundOn);
        assertNull(playing());
        assertEquals(0, game.openRecord(20)[0]);
        MainCanvas.soundOn = true;
        game.menu.buildMenu();
        // buildMenu reloads soundOn from record 20, which holds 0, overriding the true set just
        // before.
        assertFalse(MainCanvas.soundOn);
        press(FIRE);
        assertEquals(1, game.openRecord(20)[0]);
        run(40);
        // A started player shows one frame after sound is turned back on.
        assertEquals(Player.STARTED, playing().getState());
    }

    @Test
    public void withSoundOffNoPlayerStarts() throws Exception
    {
        MainCanvas.soundOn = false;
        toMenu(LEFT_SOFT);
        assertNull(playing());
    }

    @Test
    public void musicOffAtThePromptKeepsTheMenuSilent() throws Exception
    {
        toMenu(RIGHT_SOFT);
        assertFalse(game.musicOn);
        assertNull(playing());
    }
}

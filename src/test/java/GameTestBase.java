import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Starts the game once per test JVM in MicroEmulator's headless emulator, with an in-memory
 * record store, then stops its loop so each test steps the game itself.
 */
public abstract class GameTestBase
{
    static MainCanvas game;

    @BeforeClass
    public static void startGame()
    {
        if (MainCanvas.getInstance() == null)
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "240", "320", "LocoRocoMIDlet"});
        game = MainCanvas.getInstance();
        game.hideNotify();
    }

    /**
     * Every test starts at the start-up prompt of a fresh menu, out of any level, with sound on,
     * music off and no key held; stored records are kept.
     */
    @Before
    public void restart()
    {
        // The emulator may paint the canvas meanwhile, so the swap holds the canvas' lock.
        synchronized (game)
        {
            BaseCanvas.soundPlayer.press(0);
            MainCanvas.soundOn = true;
            game.musicOn = false;
            game.keyState = 0;
            game.level = null;
            game.pauseMenu = null;
            game.menu = new GameScreen(game);
            for (int i = 0; i < game.menu.getLoadStepCount(); i++)
                game.menu.loadAssets(i);
            game.menu.changeState(10);
        }
    }

    /** Runs the game for ms milliseconds in 40 ms frames, painting each one. */
    static void run(int ms)
    {
        Image screen = Image.createImage(240, 320);
        for (int t = 0; t < ms; t += 40)
        {
            game.tick(40);
            game.paint(screen.getGraphics());
        }
    }

    /** Presses and releases the key of a game action (Canvas.UP ...), or a raw key code. */
    static void press(int action)
    {
        int code = action > 0 ? game.getKeyCode(action) : action;
        game.keyPressed(code);
        game.keyReleased(code);
    }

    /** Holds (down) or releases the key of a game action. */
    static void hold(int action, boolean down)
    {
        if (down)
            game.keyPressed(game.getKeyCode(action));
        else
            game.keyReleased(game.getKeyCode(action));
    }

    /**
     * From the start-up prompt, a splash or Level Complete to the first entry of the main list.
     * The prompt is answered No, so no music plays while the tests start and quit levels.
     */
    static void toMenu()
    {
        if (game.menu.getState() == 10)
        {
            press(RIGHT_SOFT);
            run(2100);
        }
        for (int i = 0; i < 3 && game.menu.getState() != 2; i++)
            press(FIRE);
        for (int i = 0; i < 3 && game.menu.model.currentGroupId() != 1; i++)
            press(RIGHT_SOFT);
        for (int i = 0; i < 5; i++)
            press(UP);
    }

    /** Starts level index from the menu as level select's Fire does, loads it, skips the intro. */
    static Character play(int index)
    {
        game.menu.levelIndex = index;
        game.menu.nextAction = 1;
        run(25 * 40);
        hold(FIRE, true);
        run(40);
        hold(FIRE, false);
        return (Character)game.players.elementAt(0);
    }

    /** In play: the in-game menu's second entry quits to the main menu. */
    static void quit()
    {
        press(RIGHT_SOFT);
        press(DOWN);
        press(FIRE);
    }

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = Canvas.UP, DOWN = Canvas.DOWN, FIRE = Canvas.FIRE,
            LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT;
}

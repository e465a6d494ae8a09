import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;

/**
 * Starts the game once per test JVM in MicroEmulator's headless emulator, with an in-memory
 * record store, then stops its loop so each test steps the game itself.
 */
public abstract class GameTestBase
{
    static GameScreen2 game;

    @BeforeClass
    public static void startGame()
    {
        if (GameScreen2.getInstance() == null)
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "240", "320", "LocoRocoMIDlet"});
        game = GameScreen2.getInstance();
        game.hideNotify();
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

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = Canvas.UP, DOWN = Canvas.DOWN, FIRE = Canvas.FIRE;
}

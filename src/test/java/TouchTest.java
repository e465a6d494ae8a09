import static org.junit.Assert.*;

import org.junit.Test;

public class TouchTest extends GameTestBase
{
    static void tap(int x, int y)
    {
        game.pointerPressed(x, y);
        game.pointerReleased(x, y);
        run(40);
    }

    /** Screen y of the middle of menu row i. */
    static int rowY(int i)
    {
        GameScreen m = game.menu;
        return m.menuY + m.menuPadY + i * (game.rowHeight + 20) + game.rowHeight / 2;
    }

    @Test
    public void touchDrivesSplashesMenuRowsDragAndLevelSelect()
    {
        press(LEFT_SOFT);
        run(2100);
        assertEquals(8, game.menu.getState());
        // A tap anywhere on a splash raises the region's fire event and skips it.
        tap(5, 5);
        assertEquals(9, game.menu.getState());
        tap(200, 300);
        assertEquals(2, game.menu.getState());

        // A tap on a row highlights it; a second tap opens it.
        tap(120, rowY(2));
        assertEquals(2, game.menu.model.cursor);
        assertEquals(1, game.menu.model.currentGroupId());
        tap(120, rowY(2));
        assertEquals(2, game.menu.model.currentGroupId());
        press(RIGHT_SOFT);

        // The first move of a drag sets its origin; each 15 pixels up from it steps the cursor down.
        game.pointerPressed(120, rowY(2));
        game.pointerDragged(120, rowY(2));
        game.pointerDragged(120, rowY(2) - 16);
        assertEquals(3, game.menu.model.cursor);
        game.pointerDragged(120, rowY(2) - 32);
        assertEquals(4, game.menu.model.cursor);
        game.pointerReleased(120, rowY(2) - 32);
        game.clearEvents();
        // Scrolled down to the last entry, the top row shows the second one, and a tap picks it.
        assertEquals(1, game.menu.firstVisible);
        tap(120, rowY(0));
        assertEquals(1, game.menu.model.cursor);

        // The level-select arrows step through the unlocked levels.
        game.menu.levelCount = 3;
        game.menu.changeState(11);
        Sprite left = game.menu.sprites[15], right = game.menu.sprites[17];
        tap(left.srcX + left.width / 2, left.srcY + left.height / 2);
        assertEquals(2, game.menu.levelIndex);
        tap(right.srcX + right.width / 2, right.srcY + right.height / 2);
        assertEquals(0, game.menu.levelIndex);
    }

    @Test
    public void aTapJumpsOnTheTouchLevelOnly()
    {
        Character player = play(0);
        run(1000);
        assertTrue(MainCanvas.touchEnabled);
        int y = player.posY;
        tap(120, 100);
        run(80);
        assertTrue(player.posY < y);
    }
}

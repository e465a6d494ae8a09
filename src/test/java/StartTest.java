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
}

/**
 * Callbacks an implementer receives for activation, placement on screen, selection, movement, key
 * presses and shutdown.
 */
public interface GameListener
{
    public abstract void setActive(boolean active);

    public abstract void setRect(int x, int y, int width, int height);

    public abstract void select(int index);

    public abstract void moveTo(int x, int y);

    public abstract void press(int key);

    public abstract void shutdown();
}

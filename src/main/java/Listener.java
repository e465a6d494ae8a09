/**
 * Callback that receives an event type code with three integer parameters.
 */
public interface Listener
{
    public abstract void onEvent(int type, int param1, int param2, int param3);
}

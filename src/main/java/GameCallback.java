/**
 * ObjectLayer calls this on hits and vehicle removal. It also calls createObject to obtain the
 * character spawned when a tree is struck.
 */
public interface GameCallback
{
    public abstract void onVehicleRemoved();

    public abstract void onMarkerHit();

    public abstract void onCreatureHit();

    public abstract Character createObject(int x, int y, int z);

    public abstract Character createSprite(int x, int y, int z, int w, int[] frames, int index, int type);

    public abstract void setFlag(boolean value);

    public abstract boolean checkFlag(int x, int y, int w);

    public abstract void attach(Character c, Prop p);

    public abstract void addListener(MessageHotspot h);

    public abstract void bind(Hotspot h, Character c);

    public abstract void unbind(Hotspot h);

    public abstract boolean isActive(int z);

    public abstract boolean testArea(int x, int y, int w, int h, int fmx, int fmy, int center);
}

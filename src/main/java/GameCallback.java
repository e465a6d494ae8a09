/**
 * Receives game events from the object layer and supplies objects it needs. In the shown code,
 * collision handling reports marker hits, creature hits and vehicle removal here, and asks
 * createObject for a new Character when something hits a tree.
 */
public interface GameCallback
{
    public abstract void onVehicleRemoved();

    public abstract void onMarkerHit();

    public abstract void onCreatureHit();

    public abstract Character createObject(int x, int y, int size);

    public abstract Character createSpark(int x, int y, int size, int heading, int[] headings, int dirX, int dirY);

    public abstract void setLevelComplete(boolean value);

    public abstract boolean tryActivate(int id, int velX, int velY);

    public abstract void attach(Character c, Prop p);

    public abstract void showMessage(MessageHotspot h);

    public abstract void bind(Hotspot h, Character c);

    public abstract void unbind(Hotspot h);

    public abstract boolean isInteractive(int id);

    public abstract boolean testArea(int x1, int y1, int x2, int y2, int camX, int camY, int angle);
}

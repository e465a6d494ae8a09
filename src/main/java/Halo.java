/**
 * Circle with a color and a bounding box.
 */
public class Halo {
    private int x;
    private int y;
    private int radius;
    private int color;
    private int[] bounds;
    private boolean visible;

    public Halo(int x, int y, int radius, int color, boolean visible) {
        this.x = x;
        this.y = y;
        // Multiplying and dividing by 100 leaves radius unchanged.
        this.radius = (radius * 100 / 100);
        this.color = color;
        this.visible = visible;

        // The bounds are x, y, width and height of the square around the circle.
        bounds = new int[] {x - radius, y - radius, radius * 2, radius * 2};
    }

    /**
     * factor is a multiplier over 256: 128 halves each channel, turning 0xC0 into 0x60. Values
     * above 256 brighten, capped at 255. The top byte is dropped.
     */
    public void darken(int factor) {
        int r = color >> 16 & 0xFF;
        int g = color >> 8 & 0xFF;
        int b = color >> 0 & 0xFF;

        r = Math.min(r * factor >> 8, 255);
        g = Math.min(g * factor >> 8, 255);
        b = Math.min(b * factor >> 8, 255);

        color = (r << 16 | g << 8 | b);
    }

    public int[] getBounds() {
        return bounds;
    }
}

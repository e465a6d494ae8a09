/**
 * Holds static screen metrics set by setScreenSize: each centre is half its size by shift, and a
 * clip area starts 40 left of centre and 35 above the bottom; 240 by 320 gives clipLeft 80,
 * clipTop 285, clipWidth 160.
 */
public class Viewport
{
    public static int screenWidth;
    public static int centerX;
    public static int screenHeight;
    public static int centerY;
    public static int clipLeft;
    public static int clipTop;
    public static int clipWidth;
    
    public static void setScreenSize(final int width, final int height) {
        Viewport.screenWidth = width;
        Viewport.centerX = Viewport.screenWidth >> 1;
        Viewport.screenHeight = height;
        Viewport.centerY = Viewport.screenHeight >> 1;
        Viewport.clipLeft = Viewport.centerX - 40;
        Viewport.clipTop = Viewport.screenHeight - 35;
        Viewport.clipWidth = Viewport.screenWidth - Viewport.clipLeft;
    }
}

/*
 * A fixed level object at (posX, posY) that paint draws as sprite frame 7 while state is 0 and
 * paintShadow draws as frame 8 + variant while state is 1. It also hands out a small circle around
 * its point through getPoints.
 */
import javax.microedition.lcdui.Graphics;

public class Marker implements LevelObject {

	public int posX;

	public int posY;

	public int state;

	public int variant;
	
	/**
	 * Holds x, y and a radius of 6.
	 */
	public int[] bounds = new int[3];
	
	public Marker(int x, int y) {
		posX = x;
		posY = y;

		state = 0;
		
		bounds[0] = posX;
		bounds[1] = posY;
		bounds[2] = 6;
	}
	
	public void reset() {
		bounds = null;
	}
	
	public int[] getPoints() {
		return bounds;
	}
	
	public void paint(Graphics g, int camX, int camY, int camRot) {
		if(!(state == 0))
			return;
		
		int x = posX;
		int y = posY;

		x -= camX;
		y -= camY;

		int sin = FixedMath.sin(camRot), cos = FixedMath.cos(camRot);

		// Rotates the camera-relative point by camRot in 12-bit fixed point; with cos 4096 and sin
		// 0 the point is unchanged.
		int rx = (x * cos - y * sin) >> 12;
		y = ((x * sin + y * cos) >> 12);
		x = rx;

		x += Viewport.centerX;
		y += Viewport.centerY;

		MainCanvas.getInstance().drawSpriteFrame(g, MainCanvas.levelSprites, 7, x, y + MainCanvas.drawShiftY, 0);
	}

	public void paintShadow(Graphics g, int camX, int camY, int camRot) {
		if(!(state == 1))
			return;
		
		int x = posX;
		int y = posY;

		x -= camX;
		y -= camY;

		int sin = FixedMath.sin(camRot), cos = FixedMath.cos(camRot);

		int rx = (x * cos - y * sin) >> 12;
		y = ((x * sin + y * cos) >> 12);
		x = rx;

		x += Viewport.centerX;
		y += Viewport.centerY;

		MainCanvas.getInstance().drawSpriteFrame(g, MainCanvas.levelSprites, 8 + variant, x, y + MainCanvas.drawShiftY, 0);
	}

	public void update(int deltaTime)
	{
		if(!(state == 0))
		{
			if(state == 1)
			{
				// Once the timer keyed 8 + variant returns false, a transition starts on the same
				// key and state becomes 3, where neither paint method draws anything.
				if(!MainCanvas.getInstance().updateTimer(8 + variant, deltaTime)) {
					MainCanvas.getInstance().startTransition(8 + variant, 0x800, 1);
					
					state = 3;
				}
			} else
			if(state == 1)
			{
				MainCanvas.getInstance().startTransition(8 + variant, 0x800, 1);
				state = 1;
			}
		}
	}
	
	public void setVariant(int var) {
		variant = var;
	}
	
	public int getState() {
		return state;
	}
	
	public void setState(int s) {
		state = s;
	}
	
}

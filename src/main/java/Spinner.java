/*
 * A rotating disc obstacle. draw paints a filled disc with a ring and three bars turned by the
 * current angle. update advances angle by speed and deltaTime, then pushes every overlapping
 * character from the shared static vector out to the rim and gives it a velocity tangent to the
 * disc, so it is carried round. setObjects must run before update.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Spinner {

	private int posX;

	private int posY;

	private int radius;

	private int speed;

	private int colorOuter;

	private int colorInner;

	private int angle = 0;

	private static Vector objects;
	
	private int[][] corners = new int[4][2];

	private int[][] rotCorners = new int[4][2];

	private int[] bounds = new int[3];
	
	public Spinner(int x, int y, int radius, int innerColor, int outerColor, int speed) {
		this.posX = x;
		this.posY = y;
		this.radius = radius;
		colorOuter = outerColor;
		colorInner = innerColor;

		this.speed = speed;

		bounds[0] = posX;
		bounds[1] = posY;
		bounds[2] = radius;
	}
	
	public void release() {
		corners = null;
		rotCorners = null;
		bounds = null;
	}
	
	public static void setObjects(Vector objs) {
		objects = objs;
	}

	public int[] getBounds() {
		return bounds;
	}

	public void draw(Graphics g, int camX, int camY, int camRot) {
		int x = posX;
		int y = posY;
		int r = radius;
		int ar = camRot;
		// hr is a sixth of the radius and sets both ring and bar width; with radius 36, hr is 6,
		// the inner disc has radius 30, and each bar spans 6 across and runs from y - 24 to y +
		// 24.
		int hr = (radius / 6) * 100 / 100;

		x -= camX;
		y -= camY;

		int sin = FixedMath.sin(ar), cos = FixedMath.cos(ar);

		int rx = (x * cos - y * sin) >> 12;
		y = ((x * sin + y * cos) >> 12);
		x = rx;

		x += Viewport.centerX;
		y += Viewport.centerY;

		r = (radius) * 100 / 100;

		g.setColor(colorOuter);
		g.fillArc(x - r, y - r, r << 1, r << 1, 0, 360);
		g.setColor(colorInner);
		g.fillArc(x - (r - hr), y - (r - hr), (r - hr) << 1, (r - hr) << 1, 0, 360);
		g.setColor(colorOuter);

		corners[0][0] = x + (hr >> 1);
		corners[0][1] = y + r - (hr * 2);

		corners[1][0] = x - (hr >> 1);
		corners[1][1] = y + r - (hr * 2);

		corners[2][0] = x + (hr >> 1);
		corners[2][1] = y - r + (hr * 2);

		corners[3][0] = x - (hr >> 1);
		corners[3][1] = y - r + (hr * 2);

		g.setColor(colorOuter);
		// Three copies of the bar, each turned 42 angle units further; its four corners are drawn
		// as four triangles covering the quad.
		for (int m = 0; m < 3; m++) {
			int sinl = FixedMath.sinRaw(angle + (m * 42), false);
			int cosl = FixedMath.cosRaw(angle + (m * 42), false);

			for (int l = 0; l < corners.length; l++) {
				rotCorners[l][0] = corners[l][0];
				rotCorners[l][1] = corners[l][1];

				// Adding 1 << 11 before the shift rounds the 12-bit product to the nearest unit
				// instead of down.
				int nrx = (((rotCorners[l][0] - x) * cosl) - ((rotCorners[l][1] - y) * sinl) + (1 << 11)) >> 12;
				int nry = (((rotCorners[l][0] - x) * sinl) + ((rotCorners[l][1] - y) * cosl) + (1 << 11)) >> 12;

				rotCorners[l][0] = nrx + x;
				rotCorners[l][1] = nry + y;
			}

			MainCanvas.drawOnInstance(g, rotCorners[0][0], rotCorners[0][1], rotCorners[1][0], rotCorners[1][1], rotCorners[2][0], rotCorners[2][1]);
			MainCanvas.drawOnInstance(g, rotCorners[1][0], rotCorners[1][1], rotCorners[3][0], rotCorners[3][1], rotCorners[2][0], rotCorners[2][1]);
			MainCanvas.drawOnInstance(g, rotCorners[0][0], rotCorners[0][1], rotCorners[1][0], rotCorners[1][1], rotCorners[3][0], rotCorners[3][1]);
			MainCanvas.drawOnInstance(g, rotCorners[0][0], rotCorners[0][1], rotCorners[3][0], rotCorners[3][1], rotCorners[2][0], rotCorners[2][1]);
		}

		g.setColor(0xFFFFFF);
	}
	
	public void update(int deltaTime) {
		// With speed 10 and deltaTime 50 the disc turns 10 * 64 * 50 / 10000 = 3 angle units; rot
		// keeps the sign of speed.
		int rot = speed * 64 * deltaTime / 10000;
		angle += rot;
		
		for(int m = 0; m < objects.size(); m++) {
			Character target = ((Character)objects.elementAt(m));
	
			int tx = target.posX >> 12;
			int ty = target.posY >> 12;
			int tr = target.size >> 12;
			
			// Single-segment characters collide with a fixed radius of 12 rather than their size.
			if(target.segmentCount <= 1)
				tr = 12;

			int bounds[] = getBounds();
			int offX = tx - bounds[0];
			int offY = ty - bounds[1];
			int reach = tr + bounds[2];
			
			int margin = 5;

			// The margin of 5 is added to the squared reach, not to the reach itself.
			if(((offX * offX) + (offY * offY)) <= ((reach * reach) + margin))
			{
				int dist = FixedMath.approxDistance(offX, offY);
				int nx = (offX << 12) / dist;
				int ny = (offY << 12) / dist;

				// A free character is placed radius + tr out along the normal; one already on the
				// surface is moved only when its direction points into the disc, and then radius +
				// 2tr out.
				int trx = (nx * (radius + tr));
				int try_ = (ny * (radius + tr));
				
				int trx2 = (nx * (radius + (tr * 2)));
				int try2 = (ny * (radius + (tr * 2)));
				
				// push the object out to the rim of the disc
				if(target.onSurface == false)
				{
					target.posX = (bounds[0] << 12) + trx;
					target.posY = (bounds[1] << 12) + try_;
				} else
				{
					if(((nx * target.dirX) + (ny * target.dirY)) < 0)
					{
						target.posX = (bounds[0] << 12) + trx2;
						target.posY = (bounds[1] << 12) + try2;
					}
				}
				
				target.onSurface = true;
				
				int dx = target.posX >> 12;
				int dy = target.posY >> 12;
				target.flagged = false;
				
				target.heading -= (rot << 1);
				target.heading &= 255;

				int sinl = FixedMath.sinRaw(rot, false);
				int cosl = FixedMath.cosRaw(rot, false);

				// where the disc rotation carries the object during this step
				int carriedX = ((((dx - bounds[0]) * cosl) - ((dy - bounds[1]) * sinl) + (1 << 11)) >> 12) + posX;
				int carriedY = ((((dx - bounds[0]) * sinl) + ((dy - bounds[1]) * cosl) + (1 << 11)) >> 12) + posY;
				
				// len is the speed, in 12-bit units per time step, of moving to the carried
				// position; the velocity is that speed along the tangent (-ny, nx), reversed when
				// the disc turns the other way.
				int len = FixedMath.approxDistance(((carriedX << 12) - target.posX) / deltaTime, ((carriedY << 12) - target.posY) / deltaTime);

				target.velX = ((-ny * len) >> 12);
				target.velY = ((nx * len) >> 12);

				if(rot < 0)
				{
					target.velX = -target.velX;
					target.velY = -target.velY;
					
				}
				
				FixedMath.debug("LEN: " + len);
				
			} else
			{
				// A state-7 character out of reach goes back to state 0.
				if(target.getState() == 7)
					target.setState(0);
			}
		}			
	}

}

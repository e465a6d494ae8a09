/*
 * Builds a race track from a stream of cubic Bezier segments and moves dots and characters along
 * it. load samples each segment into 8 points for a center curve, offsets two side curves 12 units
 * to either side and spaces dots along all three; it must run before draw or update. tryTrigger
 * watches a circle at the track start and, on contact, sets state 1 or 2. In update, state 1
 * splits the objects from setObjects into launched pieces, and state 2 carries objects in state 4
 * along the center curve.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class RacePath
{

	public int state = 0;

	public int elapsed;

	public int timeAcc;

	public int speed = 15;

	public GameCallback level;

	public Vector objects;

	public int segments = 3;

	public int[] pathPoint = new int[3];

	public BaseCanvas engine;

	public Sprite[] dotSprites;

	public int[][] dots;

	public int phaseA = 0;

	public int phaseB = 0;

	public int[] lengths = { 0, 163840, 245760, 81920, 327680 };

	public int[] timers = new int[5];

	public int[] counts = { 8, 5, 3, 3, 5 };

	public int[] colors = { 15227928, 14178328, 14694400, 14178328, 14694400 };

	/**
	 * draw does nothing when called again with the same round value; -1 lets the first call
	 * through.
	 */
	public int lastRound = -1;

	public int startX;

	public int startY;

	public int triggerRadius = 5;

	public int[] bounds;

	public int[] rawPoints;

	public int[] arcLengths;

	public int[][] curves;

	public int lastIndex;

	public RacePath(Sprite[] drawables, GameCallback level)
	{
		this.engine = MainCanvas.getInstance();
		dotSprites = drawables;

		this.level = level;
	}

	public void release()
	{
		rawPoints = null;
		dotSprites = null;
		arcLengths = null;
		objects = null;

		pathPoint = null;
	}

	public void load()
	{
		// The first byte is the segment count; each segment then adds one short to timeAcc,
		// followed by eight shorts that are the four control points as x, y pairs.
		int size = FixedMath.readByte();
		rawPoints = new int[size * 8];

		for (int m = 0; m < rawPoints.length; m++)
		{
			if (m % 8 == 0)
				timeAcc += FixedMath.readShort();
			rawPoints[m] = FixedMath.readShort();
		}

		startX = rawPoints[0];
		startY = rawPoints[1];

		int ppc = 8;

		// step is 4096 / 8 = 512, so t runs 0, 512, ..., 3584: eight samples per segment, with t =
		// 4096 left to the next segment's first sample.
		int step = (1 << 12) / ppc;

		int p = 0;
		int out = 0;

		// Row 0 is the center curve and rows 1 and 2 the side curves, each with size * 8 x, y
		// pairs; lastIndex is the pair index of the last one.
		curves = new int[3][(size * ppc) * 2];

		lastIndex = (curves[0].length / 2) - 1;

		while (size-- > 0)
		{
			int x1 = rawPoints[p];
			int y1 = rawPoints[p + 1];
			int x2 = rawPoints[p + 2];
			int y2 = rawPoints[p + 3];
			int x3 = rawPoints[p + 4];
			int y3 = rawPoints[p + 5];
			int x4 = rawPoints[p + 6];
			int y4 = rawPoints[p + 7];

			p += 8;
			// sample the cubic Bezier segment, t in 12-bit fixed point
			for (int m = 0; m < (1 << 12); m += step)
			{
				long t = (long) m;
				long kt = (long) (1 << 12) - m;

				// Bernstein form with kt = 4096 - t, so every term carries a 4096^3 = 2^36 scale
				// that the shift below removes; at m = 0 the result is 4096^3 * x1 >> 36 = x1.
				long result_x = (kt * kt * kt * x1) + (3 * t * kt * kt * x2) + (3 * t * t * kt * x3) + (t * t * t * x4);
				long result_y = (kt * kt * kt * y1) + (3 * t * kt * kt * y2) + (3 * t * t * kt * y3) + (t * t * t * y4);

				result_x >>= 36;
				result_y >>= 36;

				int x = (int) (result_x);
				int y = (int) (result_y);

				curves[0][out++] = x;
				curves[0][out++] = y;
			}
		}

		arcLengths = new int[4];

		int offset = 12;

		// side curves offset along the normal of the main curve
		for (int w = 0; w < curves[0].length - 2; w += 2)
		{
			// The tangent is the step from this sample to the next, taken backwards; the loop
			// stops one pair short because the last sample has no successor and is handled after
			// it.
			int tanX = curves[0][w] - curves[0][w + 2];
			int tanY = curves[0][w + 1] - curves[0][w + 3];

			// Dividing by 3 keeps the direction but shrinks the (tan*offset) << 12 product. A step
			// too short to keep a direction then gives no offset.
			tanX /= 3;
			tanY /= 3;

			int dist = Math.max(1, FixedMath.approxDistance(tanX, tanY));

			// Scales the tangent to length offset, then swaps and negates it into a normal. If
			// approxDistance(10, 0) is 10, a tangent of (30, 0) becomes (10, 0), then 12, putting
			// curve 1 at y + 12 and curve 2 at y - 12.
			tanX = ((tanX * offset) << 12) / dist;
			tanY = ((tanY * offset) << 12) / dist;

			tanX >>= 12;
			tanY >>= 12;

			curves[1][w] = curves[0][w] - tanY;
			curves[1][w + 1] = curves[0][w + 1] + tanX;

			curves[2][w] = curves[0][w] + tanY;
			curves[2][w + 1] = curves[0][w + 1] - tanX;
		}

		int l = curves[0].length - 2;

		int tanX = curves[0][l - 2] - curves[0][l];
		int tanY = curves[0][l - 1] - curves[0][l + 1];

		tanX /= 3;
		tanY /= 3;

		int dist = Math.max(1, FixedMath.approxDistance(tanX, tanY));

		tanX = ((tanX * offset) << 12) / dist;
		tanY = ((tanY * offset) << 12) / dist;

		tanX >>= 12;
		tanY >>= 12;

		curves[1][l] = curves[0][l] - tanY;
		curves[1][l + 1] = curves[0][l + 1] + tanX;

		curves[2][l] = curves[0][l] + tanY;
		curves[2][l + 1] = curves[0][l + 1] - tanX;

		int pcount = 30;

		// Each curve gets pathLength(center) / 30 + 2 dots of (x, y, next index), dot n placed 30
		// * n from its own curve's start; a center length of 300 gives 12 dots at 0 to 330.
		dots = new int[3][(pathLength(curves[0]) / pcount + 2) * 3];

		for (int k = 0; k < dots.length; k++)
			for (int m = 0; m < dots[0].length; m += 3)
			{
				int[] properties = seekAlongPath(curves[k], (m * 10), curves[k][0], curves[k][1], 0);
				dots[k][m] = properties[0];
				dots[k][m + 1] = properties[1];
				dots[k][m + 2] = properties[2];
			}

		bounds = new int[3];
		bounds[0] = startX;
		bounds[1] = startY;
		bounds[2] = triggerRadius;

		pathPoint = new int[3];
	}

	public void setObjects(Vector objs)
	{
		objects = objs;
	}

	public int[] getBounds()
	{
		return bounds;
	}

	public void draw(Graphics g, int camX, int camY, int camRot, int round)
	{

		if (lastRound == round)
			return;
		lastRound = round;

		int sin = FixedMath.sin(camRot), cos = FixedMath.cos(camRot);

		for (int k = 0; k < dots.length; k++)
			for (int m = 0; m < dots[k].length; m += 3)
			{

				int x = dots[k][m];
				int y = dots[k][m + 1];

				x -= camX;
				y -= camY;

				int rx = (x * cos - y * sin) >> 12;
				y = ((x * sin + y * cos) >> 12);
				x = rx;

				x += Viewport.centerX;
				y += Viewport.centerY;

				// dotSprites needs at least 3 sprites.
				dotSprites[(m / 3) % 3].draw(g, x, y, 0);

			}

	}

	public int pathLength(int[] path)
	{
		int sum = 0;
		for (int m = 0; (m + 3) < path.length; m += 2)
		{
			int dx = path[m] - path[m + 2];
			int dy = path[m + 1] - path[m + 3];

			sum += FixedMath.approxDistance(dx, dy);
		}

		return sum;
	}

	/**
	 * Walks from (startX, startY) toward the pair at startIndex, jumping onto each pair while dist
	 * exceeds the distance to it, then moves the remainder toward the next pair. From (0, 0)
	 * toward (10, 0) with dist 4 the loop does nothing and the result is (4, 0). An index equal to
	 * path.length means the end was passed; the returned array is reused by every call.
	 */
	public int[] seekAlongPath(int[] path, int dist, int startX, int startY, int startIndex)
	{
		int index = startIndex;
		int x = startX;
		int y = startY;
		int step;

		while (index + 1 < path.length && dist > (step = FixedMath.approxDistance(path[index] - x, path[index + 1] - y)))
		{
			x += path[index] - x;
			y += path[index + 1] - y;

			dist -= step;

			index += 2;
		}

		if (index + 1 < path.length)
		{
			int len = FixedMath.approxDistance(path[index] - x, path[index + 1] - y);

			if (len != 0)
			{
				x += ((((path[index] - x) << 12) * dist) / len) >> 12;
				y += ((((path[index + 1] - y) << 12) * dist) / len) >> 12;
			}
		}

		pathPoint[0] = x;
		pathPoint[1] = y;
		pathPoint[2] = index;

		return pathPoint;
	}

	public void update(int deltaTime)
	{
		switch (getState())
		{
		case 0:
			elapsed = 0;
			break;

		case 1:
			elapsed += deltaTime;

			for (int k = 0; k < objects.size(); k++)
				placeAtStart((Character) objects.elementAt(k), 0);

			// split each multi-segment object into pieces thrown out from the start
			for (int k = 0; k < objects.size(); k++)
			{
				Character object = (Character) objects.elementAt(k);
				int seg = object.segmentCount - 1;

				for (int m = 0; m < seg; m++)
				{

					object.shrink();

					Character nc = level.createObject(startX << 12, startY << 12, 40960);

					// seg pieces spread evenly over a 256-step turn, with one shrink of the parent
					// per piece; seg 4 gives angles 0, 64, 128 and 192. The division only runs
					// when seg is at least 1.
					int angle = m * (256 / seg);

					int sinl = FixedMath.sinRaw(angle, false);
					int cosl = FixedMath.cosRaw(angle, false);

					int power = 1300;

					// Rotates the vector (1300, 1300) by angle with the 12-bit sine and cosine, so
					// each piece flies off in its own direction.
					int velx = ((power * cosl) - (power * sinl)) >> 12;
					int vely = ((power * sinl) + (power * cosl)) >> 12;

					nc.velX = velx;
					nc.velY = vely;
					nc.setState(5);
				}
			}

			setState(2);
			break;
		case 2:
			elapsed += deltaTime;

			for (int k = 0; k < objects.size(); k++)
			{
				Character object = (Character) objects.elementAt(k);

				if (object.getState() == 4)
				{

					// pathTimer passes 100 on every sixth update.
					object.pathTimer += (18);
					if (object.pathTimer >= 100)
					{
						object.pathTimer = 0;

						if (object.pathIndex == curves[0].length)
						{
							object.pathIndex = 0;

							object.facingFlag = false;
							object.setState(0);
						}
					}
				}
			}

			for (int k = 0; k < objects.size(); k++)
			{
				Character object = (Character) objects.elementAt(k);

				if (object.getState() == 4)
				{
					moveAlongCurve(object, (k + 6), (k + 6), (elapsed * (k + 1)) >> 2, deltaTime);

					object.facingFlag = true;
					object.velX = 0;
					object.velY = 0;
				}
			}

			for (int k = 0; k < objects.size(); k++)
			{
				Character object = (Character) objects.elementAt(k);

				// The path stays in state 2 while any object is in state 4 or 5 and drops to 0
				// otherwise; an empty vector leaves it at 2.
				if (object.getState() == 4 || object.getState() == 5)
				{
					state = 2;
					break;
				} else
					state = 0;
			}

			for (int k = 0; k < objects.size(); k++)
			{
				Character object = (Character) objects.elementAt(k);

				// Staggers releases: object k goes from 5 to 4 once (elapsed - 500) / 100 reaches
				// 5k. Integer division rounds toward zero, so object 0 goes at elapsed 401, object
				// 1 at 1000 and object 2 at 1500.
				if (object.getState() == 5 && (elapsed - 500) / 100 >= (k * 5))
					object.setState(4);
			}

			break;
		}

		for (int k = 0; k < dots.length; k++)
			for (int m = 0; m < dots[0].length; m += 3)
			{
				// Dots move 25, 30 or 20 units per 100 time units on the center, first and second
				// side curve; a deltaTime of 40 moves a center dot 10 units.
				int augment = 0;

				if (k == 0)
					augment = 25;
				else if (k == 1)
					augment = 30;
				else
					augment = 20;

				int path[] = seekAlongPath(curves[k], (augment * deltaTime) / 100, dots[k][m], dots[k][m + 1], dots[k][m + 2]);

				dots[k][m] = path[0];
				dots[k][m + 1] = path[1];
				dots[k][m + 2] = path[2];

				// An index equal to the length means the end was reached, so the dot restarts at
				// its own curve's start point.
				if (dots[k][m + 2] == curves[k].length)
				{
					dots[k][m] = curves[k][0];
					dots[k][m + 1] = curves[k][1];
					dots[k][m + 2] = 0;
				}
			}
	}

	public void moveAlongCurve(Character ent, int start, int end, int tick, int deltaTime)
	{
		int augment = 25;

		// Positions are 12-bit fixed point, so they are shifted to whole units before seeking and
		// back afterwards.
		int path[] = seekAlongPath(curves[0], (augment * deltaTime) / 100, ent.posX >> 12, ent.posY >> 12, ent.pathIndex);

		// Heading turns by 7 one way or the other depending on whether the step moves left, and
		// stays in the 0..255 angle range that the character's paint indexes its frames by.
		if (ent.posX > (path[0] << 12))
		{
			ent.heading += 7;
		} else
		{
			ent.heading -= 7;
		}
		ent.heading &= 0xFF;

		ent.posX = path[0] << 12;
		ent.posY = path[1] << 12;
		ent.pathIndex = path[2];

		if (ent.pathIndex == curves[0].length)
		{
			ent.pathIndex = 0;

			ent.facingFlag = false;
			ent.setState(0);
		}
	}

	public void placeAtStart(Character object, int seg)
	{
		object.posX = startX << 12;
		object.posY = startY << 12;
	}

	public int getState()
	{
		return state;
	}

	public void setState(int nState)
	{
		state = nState;
	}

	public void tryTrigger(Character test)
	{

		if (test.color == Character.colorAlt)
			return;

		int px = test.posX >> 12;
		int py = test.posY >> 12;
		int rs = test.size >> 12;

		if (test.getState() == 5 || test.getState() == 5)
			return;

		int bounds[] = getBounds();
		int dx = px - bounds[0];
		int dy = py - bounds[1];
		int reach = rs + bounds[2];

		// Touches when the squared distance is below (size + triggerRadius) squared; with a size
		// of 2 the reach is 7, so an offset of (4, 3) at 25 triggers and (8, 0) at 64 does not.
		if (((dx * dx) + (dy * dy)) < (reach * reach))
		{
			if (test.segmentCount > 1)
				setState(1);
			else
				setState(2);

			if (test.getState() != 4)
				test.setState(5);

			test.triggerX = px;
			test.triggerY = py;

			MainCanvas.autoScroll = false;
			MainCanvas.autoScrollTime = 0;

			test.velX = 0;
			test.velY = 0;
			test.launchPower = 0;
			test.onSurface = false;
			test.flagged = false;
		}
	}
}

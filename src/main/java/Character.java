/*
 * Simulates one circular body in 12-bit fixed-point coordinates, where 4096 is one pixel. step
 * folds input and drag into the velocity, update sweeps the body along that velocity against
 * polygon edges, moves it and turns its heading, and paint draws it relative to a rotated view.
 * step empties shapes, so a tick's polygons must be added with addShape after step and before
 * update. findContacts reads those polygons and passes each chosen contact to applyHit, which
 * rewrites position, velocity, the contact normal (dirX, dirY) and the remaining travel in speed.
 * Launching, contacts and the state codes 2 and 3 call into GameCallback and static MainCanvas
 * fields, and registry, sinAngle and cosAngle are static, so every instance shares them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Character {

	/**
	 * Emptied at the start of every step.
	 */
	public Vector hitList = new Vector();
	
	/**
	 * step empties this too, so shapes added before step are lost for that tick.
	 */
	public Vector shapes = new Vector(); //Contains the final list of shapes to run collision detection algoritms against
	/**
	 * Props drawn rotated with the body. Any effect cuts a launch to a third, and in state 3 they
	 * are handed out to the new sparks.
	 */
	public Vector effects = new Vector();
	/**
	 * Created on entering state 3; holds props waiting to be given to sparks and is set to null
	 * once the last spark takes the leftovers.
	 */
	public Vector queue;

	
	/**
	 * Main-coloured bodies draw sprites and leave registry when they shrink below radius 10; the
	 * alternate colour accumulates distanceTravelled instead.
	 */
	public static int colorMain = 0x00F6BA1C;
	public static int colorAlt = 0x00B5945F;
	
	/**
	 * While false, update counts cooldown up and sets this back to true on the tenth call.
	 */
	public boolean ready = true;
	private int cooldown = 0;
	
	public int posX; //Position in fixed point with 12 fractional bits.
	public int posY;
	
	/**
	 * Unit contact normal of the latest hit, 4096 long. isSettled needs dirY <= -4000, a normal
	 * lying almost fully along negative y.
	 */
	public int dirX;
	public int dirY;

	public int size; //Radius in fixed point with 12 fractional bits.
	
	/**
	 * Sign of the last cross product between normal and movement, reused when the movement lies
	 * within 200 of the normal direction.
	 */
	public int turnSign;
	
	/**
	 * Angle on a 256-step circle (masked with 0xFF). paint divides it by 8 to choose one of 32
	 * sprite frames.
	 */
	public int heading = 0;
	/**
	 * Ring of recent headings whose average becomes heading.
	 */
	public int[] headingHistory = new int[4];
	
	private int[] spare = new int[4];
	
	/**
	 * Advanced by masking with 3, so it cycles 0..3.
	 */
	private int headingIndex = 0;
	
	/**
	 * Input from the last step, passed on to sparks created in state 3.
	 */
	private int offsetX;
	private int offsetY;
	
	
	/**
	 * When true, update skips the contact sweep and the move, and step stops adding to the
	 * velocity.
	 */
	public boolean stuck;
	
	/**
	 * Set when a contact flips a flag; the next step clears stuck and onSurface so the body can
	 * fall.
	 */
	public boolean pendingReset;

	/**
	 * View rotation shared by all instances, set by setAngle and used by paint.
	 */
	public static int sinAngle;

	public static int cosAngle;
	
	/**
	 * Camera position subtracted in paint.
	 */
	public int viewX;
	public int viewY;
	
	/**
	 * Velocity per speed unit; update adds vel * speed to the position.
	 */
	public int velX;
	public int velY;
	
	/**
	 * Multiplier for the sweep and the move. step sets it to tick (1 when flying), and applyHit
	 * subtracts the travel each contact uses up.
	 */
	public int speed;
	
	public int tick;
	
	public boolean onSurface = false;
	/**
	 * Value of onSurface when the current step began.
	 */
	public boolean wasOnSurface = false;
	
	/**
	 * onSurface for the last three updates, newest first.
	 */
	public boolean[] surfaceHistory = new boolean[3];
	
	public int carrierIndex;

	/**
	 * Set by launch and consumed by the next update, which applies the launch velocity.
	 */
	public boolean launching = false;

	/**
	 * Set when a launch is applied; the following update clears it and shows the facing sprite.
	 * While set, step uses the weaker drag divisor of 200.
	 */
	public boolean landed = false;

	/**
	 * Result of the launch probe; when true, overlap contacts do not zero the velocity.
	 */
	public boolean overlapping = false;

	/**
	 * While true, applyHit returns at once, so the probe sweep leaves position and velocity alone.
	 */
	public boolean probing = false;
	
	/**
	 * Set by a contact with surface type 5, cleared by any other type; it doubles the next launch
	 * power.
	 */
	public boolean boosting = false;

	/**
	 * Set on entering state 6; allows launching without surface contact and stops flashing.
	 */
	public boolean flagged = false;

	/**
	 * polygon[0] of the latest contact, -1 after a sweep with none; isSettled asks world whether
	 * it is interactive.
	 */
	public int contactShapeId;

	/**
	 * Grows by speed each update for alternate-coloured bodies.
	 */
	public int distanceTravelled;

	public int spareCounter;

	/**
	 * Chooses arrow/marker sprites over the item sprites in paint.
	 */
	public boolean facingFlag = false;
	
	/**
	 * grow adds and shrink removes; paint uses segmentCount - 1 as the token sprite index.
	 */
	public int segmentCount;
	
	public int color;
	
	public boolean enabled = true;

	/**
	 * In state 2 it gains tick each update until it passes 800; paint pulses the radius from it.
	 */
	public int timer;
	
	/**
	 * Per-size offsets recomputed by updateHitOffsets whenever size changes.
	 */
	public int[] hitOffsetX = new int[4];
	public int[] hitOffsetY =  new int[4];

	/**
	 * Stops settling, halves drag on a surface and switches to the slide-along-surface contact
	 * response.
	 */
	private boolean frozen;
	
	/**
	 * Position at the end of the last step; flying states derive velocity from the displacement
	 * since then.
	 */
	public int lastX;
	public int lastY;
	
	/**
	 * Set when the sweep finds the circle already overlapping a line or endpoint.
	 */
	public boolean hitFound = false;
	/**
	 * Reset by every step; while true, applyHit will not reflect off upward-facing normals.
	 */
	public boolean skipCollision = false;
	/**
	 * Shared list that shrink removes small main-coloured bodies from; set through setRegistry.
	 */
	public static Vector registry;

	public int state = 0;

	public int launchPower = 0;
	
	public int pathIndex = 0;
	
	public int pathTimer = 0;
	
	public GameCallback world;

	public int triggerX;

	public int triggerY;

	/**
	 * Dropped in update once its hitTest fails; while set, the body cannot settle.
	 */
	public Hotspot observer;

	/**
	 * Set during a sweep when a later contact's normal turns sharply away from an earlier one's.
	 */
	private boolean wallHit;

	/**
	 * Contacts applied in the current findContacts call, reset at its start.
	 */
	private int contactCount;

	public boolean flashing = false;

	/**
	 * Grows by speed while flashing; past 500, or when flagged, flashing ends.
	 */
	public int flashTimer;

	public int prevState = 0;

	// 0,1 resolved position; 2,3 contact point; 4,5 normal; 6 endpoint contact;
	// 7 remaining travel (-1 when overlapping); 8,9 point on the line; 12 flag id; 13 surface type
	private int[] hitResult = new int[14];

	/**
	 * setMode ignores a switch to mode 3 unless modeParam matches the current one.
	 */
	public int mode = 3;
	public int prevMode = 3;

	public int modeParam;

	/**
	 * No-op when the state is unchanged. Leaving 4 records the position; entering 4, 5, 6 or 9
	 * disables points; 6 sets flagged; 3 gets a fresh queue before update splits the body.
	 */
	public void setState(int state) {
		if (this.state == state) return;
		if (this.state == 4) {
			lastX = posX;
			lastY = posY;
		}
		if (state == 6 || state == 5 || state == 4 || state == 9) {
			MainCanvas.allowPoints = false;
		}

		if (state == 6) {
			flagged = true;
			facingFlag = false;
		}
			
		if (state == 3) {
			queue = new Vector();
		}
		
		prevState = this.state;
		this.state = state;
	}
	
	public void setCarrierIndex(int carrierIndex) {
		this.carrierIndex = carrierIndex;
	}
	
	public int getCarrierIndex() {
		return carrierIndex;
	}
	
	/**
	 * Example: with modeParam 2, setMode(3, 5) is ignored and setMode(3, 2) is accepted. Any other
	 * mode is always taken.
	 */
	public void setMode(int mode, int modeParam) {
		if (mode == 3) {
			if (modeParam != this.modeParam) return;
		}
		this.prevMode = this.mode;
		this.mode = mode;
		this.modeParam = modeParam;
	}
	
	public int getMode() {
		return mode;
	}
	
	public int getPrevMode() {
		return prevMode;
	}
	
	public int getState() {
		return state;
	}
	
	public static void setRegistry(Vector vector) {
		Character.registry = vector;
	}
	
	public Character(int x, int y, int size, GameCallback world) {
		init(x, y, size, world);
	}
	
	/**
	 * Copies headings so the ring has the caller's length and values without sharing the array.
	 */
	public Character(int x, int y, int size, int angle, int[] headings, int dirX, int dirY, GameCallback world) {
		init(x, y, size, world);
		heading = angle;
		headingHistory = new int[headings.length];
		for (int i = 0; i < headings.length; i++) {
			headingHistory[i] = headings[i];
		}
		this.dirX = dirX;
		this.dirY = dirY;
		
	}
	
	/**
	 * lastX/lastY start at the position, so a first flying step computes zero velocity.
	 */
	private void init(int x, int y, int size, GameCallback world) {
		posX = x;
		posY = y;
		this.size = size;
		velX = 0;
		velY = 0;
		segmentCount = 1;
		color = colorMain;
		this.world = world;
		lastX = posX;
		lastY = posY;
		updateHitOffsets();
	}
	
	/**
	 * 0x2000 is 2 pixels, undoing the 2 pixels of radius that grow adds per segment; below radius
	 * 10 a main-coloured body leaves registry.
	 */
	public void shrink() {
		segmentCount--;

		size -= 0x00002000;
		stuck = false;
		if ((size >> 12) < 10) {
			if (color == colorMain) {
				Character.registry.removeElement(this);
			}
		}
		updateHitOffsets();
	}

	/**
	 * Example for radius 14: X offsets -4, -6, 4, -6 and Y offsets 0, 2, -7, -11; radius 10 uses
	 * its own table.
	 */
	public void updateHitOffsets() {
		int s = size >> 12;
		if (s == 10) {
			hitOffsetX[0] = -3;
			hitOffsetX[1] = -4;
			hitOffsetX[2] = 4;
			hitOffsetX[3] = -4;
			hitOffsetY[0] = 0;
			hitOffsetY[1] = 3;
			hitOffsetY[2] = -7;
			hitOffsetY[3] = -10;
		} else {
			hitOffsetX[0] = -4;
			hitOffsetX[1] = 10 - s  - 2;
			hitOffsetX[2] = 4;
			hitOffsetX[3] = 10 - s  - 2;
			hitOffsetY[0] = 0;
			hitOffsetY[1] = 10 - s + 6;
			hitOffsetY[2] = -7;
			hitOffsetY[3] = 10 - s - 7 + 0;
		}
	}
	
	public void setColor(int color) {
		this.color = color;
	}
	
	public void setObserver(Hotspot spot) {
		observer = spot;
	}
	
	public void addShape(short[] shape) {
		shapes.addElement(shape);
	}
	
	
	/**
	 * Flying states take velocity from the displacement since the last step. Otherwise the
	 * velocity gains input plus drag (against the velocity), scaled by tick.
	 */
	public void step(int velxIn, int velyIn, int tick) {
		offsetX = velxIn;
		offsetY = velyIn;
		//clear shape list
		hitList.removeAllElements();
		shapes.removeAllElements();
		skipCollision = false;
		
		this.tick = tick;
		speed = tick;
		wasOnSurface = onSurface;
		
		if (isFlying()) {
			velX = posX - lastX;
			velY = posY - lastY;
			speed = 1;
		} else {

			int fadeX = -velX;
			int fadeY = -velY;

			int incX = 0;
			int incY = 0;

			// Local that hides the speed field; the field keeps the tick value set above.
			int speed = FixedMath.approxDistance(velX, velY);

			if (isSettled(110)) {
				stuck = true;
			}

			// A flag flipped by the last contact releases the body.
			if (pendingReset) {
				stuck = false;
				onSurface = false;
				pendingReset = false;
			}

			// A running combo keeps the body loose.
			if (MainCanvas.comboTimer > 0) {
				stuck = false;
				onSurface = false;
			}

			if (!onSurface) {
				stuck = false;
			}
			
			if (onSurface) {
				// Horizontal input is 5/3 stronger on a surface; integer division makes 6 become
				// 10.
				velxIn = velxIn * 5 / 3;
				
				int dist = FixedMath.approxDistance(velxIn, velyIn);
				
				// Drag divisor is 100 on a surface, 200 when landed or frozen, and 400 in the air.
				if (!landed) {
					if (!frozen) {
						fadeX = fadeX / 100;
						fadeY = fadeY / 100;
					} else {
						fadeX = fadeX / 200;
						fadeY = fadeY / 200;
					}
				} else {

					fadeX = fadeX / 200;
					fadeY = fadeY / 200;
				}
				
					
				if (stuck) {
					// Frees a settled body once input plus the input-sized push along the normal
					// exceeds 1000 in magnitude.
					if (FixedMath.approxDistance((velxIn << 12) + dirX * dist, (velyIn << 12) + dirY * dist) > 1000) {
						stuck = false;
						onSurface = true;
					}
					incX = 0;
					incY = 0;
				}
				
					
				// When the normal does not point toward negative y, input strength is added along
				// the normal: dirX * dist >> 12.
				if (dirY >= 0) {

					incX = dirX * dist >> 12;
					incY = dirY * dist >> 12;
				}
				
			} else {
				//If in the air
				fadeX = fadeX / 400;
				fadeY = fadeY / 400;
			}
			

			if (!stuck) {

				velX += (velxIn + fadeX + incX) * tick;
				velY += (velyIn + fadeY + incY) * tick;
			} 
			
			speed = FixedMath.approxDistance(velX, velY);
			
			//Cap speed while airborne
			if (!onSurface) {
				// Above 256 the airborne velocity is cut to 220/256; e.g. velX 300 becomes 257.
				if (speed > 16 * 16) {
					velX = velX * 220 >> 8;
					velY = velY * 220 >> 8;
				}
			}
		}


		lastX = posX;
		lastY = posY;
	}

	/**
	 * The probe casts a short move toward negative y with velY -240 and records in overlapping
	 * whether findContacts reported contacts. The boost and effect adjustments run on every call:
	 * 600 with boost and one effect becomes 1200, then 400.
	 */
	public void launch(int power) {
		if (flagged || onSurface) {
			launchPower = power;
			launching = true;
			flagged = false;
			onSurface = false;
			probing = true;

			//Probe with a short upward move to see if something overlaps
			int velCopy = velY;
			velY = -240;
			int hits = findContacts();
			probing = false;
			velY = velCopy;
			if (hits != 0) {
				overlapping = true;
			} else {
				overlapping = false;
			}
		}
		if (boosting) {
			launchPower *= 2;
			boosting = false;
		}
		if (effects.size() > 0) {
			launchPower /= 3;
		}
		stuck = false;
	}

	/**
	 * Each segment adds 2 pixels of radius. The body then moves segments + 2 pixels along the
	 * normal (dirX is a 4096 unit); grow(1) adds 2 pixels and moves 3.
	 */
	public void grow(int segments) {
		// Increase segment count
		size += (segments * 2) << 12;
		segmentCount += segments;
		stuck = false;


		posX += (segments + 2) * dirX;
		posY += (segments + 2) * dirY;

		updateHitOffsets();
	}


	/**
	 * Expects the hitResult layout written by findContacts. Surface type 3 only fires its flag.
	 * Other types, outside states 4 and 5, place the body one pixel out along the normal, adopt
	 * the normal as dirX/dirY and replace the velocity with a response to the contact.
	 */
	private void applyHit(int[] hit) {
		if (probing) return;

		float fixedToFloat = 0.00024414062F;
		float zero = 0f;
		float three = 3f;
		float two = 2f;

		if (hit[13] == 5) {
			boosting = true;
		} else {
			boosting = false;
		}

		int oldX = dirX;
		int oldY = dirY;

		if (hit[13] == 3) {
			//Pass-through surfaces only trigger their flag
			if (hit[12] != -1) {
				world.tryActivate(hit[12], 0, 0);
			}

		} else {
			float vel_x = velX / 4096.0F;
			float vel_y = velY / 4096.0F;

			// Velocity before the response, passed to tryActivate.
			int saveX = velX;
			int saveY = velY;

			if (state != 4 && state != 5) {

				float mag_v = FixedMath.sqrt(vel_x * vel_x + vel_y * vel_y);
				float v_x = vel_x / mag_v;
				float v_y = vel_y / mag_v;

				float jx = vel_x * speed;
				float jy = vel_y * speed;

				float jm = FixedMath.sqrt(jx * jx + jy * jy);

				float n_x = hit[4] * fixedToFloat;
				float n_y = hit[5] * fixedToFloat;

				float p_x = posX * fixedToFloat;
				float p_y = posY * fixedToFloat;

				//Current vec
				float x_c = velX * fixedToFloat * speed;
				float y_c = velY * fixedToFloat * speed;

				p_x += x_c;
				p_y += y_c;

				posX = hit[0] + hit[4];
				posY = hit[1] + hit[5];

				dirX = hit[4];
				dirY = hit[5];

				//Project the end point onto the contact line
				float offX = (p_x - hit[8] * fixedToFloat);
				float offY = (p_y - hit[9] * fixedToFloat);

				float normalDist = offX * n_x + offY * n_y;

				// Removes the endpoint's distance from the line, measured from hit[8..9], then
				// shifts it one unit against the normal.
				p_x -= normalDist * n_x;
				p_y -= normalDist * n_y;

				p_x -= n_x;
				p_y -= n_y;

				// v_d, v_c run from the contact point to the projected endpoint: the slide along
				// the surface.
				float v_d = p_x - hit[2] * fixedToFloat;
				float v_c = p_y - hit[3] * fixedToFloat;

				float mag_vd = FixedMath.sqrt(v_d * v_d + v_c * v_c);

				if (hit[7] >= 0) {
					// Frozen on a normal with negative y: slide at the old speed and flip so velY
					// is not negative.
					if (frozen && n_y < zero) {
						velX = (int) (v_d * mag_v * 4096.0F / mag_vd);
						velY = (int) (v_c * mag_v * 4096.0F / mag_vd);
						if (velY < zero) {
							velX = -velX;
							velY = -velY;
						}
					} else if (n_y > zero && !skipCollision && !wasOnSurface) {
						//Reflect
				
						float dot = -v_x * n_x + -v_y * n_y;
											
						float final_v_x = two * n_x * dot - -v_x;
						float final_v_y = two * n_y * dot - -v_y;

						velX = (int) (final_v_x * mag_v * 4096.0F / jm);
						velY = (int) (final_v_y * mag_v * 4096.0F / jm);						
					} else if (speed > hit[7] && hit[7] > 0) {
						float denom = speed - hit[7];

						float pix = v_d / denom;
						float piy = v_c / denom;
						if (FixedMath.sqrt(pix * pix + piy * piy) > jm * three) {
							pix = pix * 4096.0F / speed;
							piy = piy * 4096.0F / speed;
							velX = (int) pix;
							velY = (int) piy;
						} else {
							velX = (int) (pix * 4096.0F);
							velY = (int) (piy * 4096.0F);
						}
					} else {
						velX = (int) (v_d * 4096.0F / speed);
						velY = (int) (v_c * 4096.0F / speed);
					}
				} else {
					// An overlap (hit[7] is -1) stops the body unless the launch probe found it
					// overlapping.
					if (!overlapping) {
						velX = 0;
						velY = 0;
					}
				}

				if (contactCount > 0) {
					// 3072 is 0.75 in fixed point. A later contact that flips a normal component's
					// sign and differs by more than about 41 degrees marks a wall.
					int dot = (int)(((long)oldX * dirX + (long)oldY * dirY) >> 12);
					if ((oldX * dirX < 0 || oldY * dirY < 0) && dot < 3072.0) wallHit = true;
				}
				contactCount++;

				onSurface = true;
				facingFlag = false;
				// Travel is consumed so the next pass in findContacts sweeps only the rest; e.g.
				// speed 4 and hit[7] 3 leave 1. Overlaps still consume 1.
				int iSpeed = hit[7];
				if (iSpeed <= 0) iSpeed = 1;


				speed -= iSpeed;
				if (speed < 0) speed = 0;
			}
			
			if (hit[12] != -1) {
				boolean flip = false;

				//See if we should flip the flag
				if (hit[5] > 0) flip = true; //Contact above
				if (hit[5] < 0) { //Contact below
					if (!wasOnSurface) {
						flip = true;
					}
				}
				if (flip && world.tryActivate(hit[12], saveX, saveY)) {
					//If flipped allow to fall again
					stuck = false;
					onSurface = false;
					pendingReset = true;
				}

			}
		}

	}
	
	
	/**
	 * States 1 and 9 freeze the body. Otherwise it sweeps unless stuck, moves, turns, runs the
	 * launch and split logic, and updates flashing.
	 */
	public void update(int tilt) {
		if (state == 1 || state == 9) return;
		
		int lastContactCount = 0;
		
		
		if (!stuck) {
			lastContactCount = findContacts();
		}
		
		if (color == colorAlt) {
			// Still the field here: the local speed is declared further down.
			distanceTravelled += speed;
		}

		
		if (!ready) cooldown++;
		
		if (cooldown == 10) {
			cooldown = 0;
			ready = true;
		}
		
		int speed = FixedMath.approxDistance(velX, velY);
		
		int deltaX = 0;
		int deltaY = 0;
		// At 120 or below the position does not move; the body may settle, backing one unit
		// against the normal.
		if (speed > 120) {
			deltaX = velX;
			deltaY = velY;
		} else {

			int limit = 120;
			// Steering input lowers the settle threshold, so tilt = 4 gives a limit of 108.
			limit -= (FixedMath.abs(tilt) * 3);
			if (!stuck && FixedMath.abs(tilt) < 5 && isSettled(limit)) {					
				if (!launching) {
					stuck = true;
					posX -= dirX;
					posY -= dirY;
				}
			}
		}
		if (!stuck) {
			posX += deltaX * this.speed;
			posY += deltaY * this.speed;
			int distance = FixedMath.approxDistance(posX - lastX, posY - lastY);
			// Turn amount from pixels moved: 3.4 pixels (13926) rounds to 3, giving (3+1)*5/2 =
			// 10; capped at 15 in the air, 0 when slow with two or more contacts.
			int amount = (((distance + 2048) >> 12) + 1) * 5 / 2;
			
			if (amount > 15 && !onSurface) {
				amount = 15;
			}
			if (lastContactCount >= 2 && speed < 512) {
				amount = 0;
			}

			if (state != 6 && state != 7) {
				int prevHeading = headingHistory[headingIndex];
				headingIndex = (headingIndex + 1) & 3;
				
				// If deltaX and deltaY are both zero, dot stays MAX_VALUE and the cross product
				// below, 0, turns the heading forward.
				int dot = Integer.MAX_VALUE;
				
				int x2 = deltaX;
				int y2 = deltaY;
				int length = FixedMath.approxDistance(x2, y2);

				if (length != 0) {
					x2 = (x2 << 12) / length;
					y2 = (y2 << 12) / length;

					// Dot of the normalised movement with the normal, rounded; a value within 200
					// of ±4096 means motion almost along the normal.
					dot = (x2 * dirX + 2048) >> 12;
					dot += (y2 * dirY + 2048) >> 12;
					
					if (FixedMath.abs(4096 -FixedMath.abs(dot)) < 200) {
						//Nearly parallel to the surface: keep the previous turn direction
						dot = 1;
					}
					
				}

				if (dot == 1) {
					dot = turnSign;
				} else {
					
					// Cross product sign picks the turn direction.
					dot = dirX * deltaY - dirY * deltaX;
				}
				
				
				
				turnSign = dot;
				if (dot < 0) {
					dot = prevHeading - amount;
				} else {
					dot = prevHeading + amount;
				}
				// The new entry builds on the entry the cursor left, and heading is the ring
				// average wrapped to 0..255.
				headingHistory[headingIndex] = dot;

				heading = 0;
				int i = 0; 
				for (i = 0; i < headingHistory.length; i++) {
					heading += headingHistory[i];
				}
				
				heading /= headingHistory.length;
				heading &= 0xFF;
				
							
			} 			
			
		}

		// Checked before launching, so landed set below survives until the next update.
		if (landed) {
			landed = false;
			facingFlag = true;
		}
		
		
		if (launching) {

			// Launch: sideways push from the view angle, upward by launchPower.
			velX += MainCanvas.viewAngle * 60;
			velY -= launchPower;
			launching = false;
			landed = true;
			facingFlag = true;
		}
		
		
		// After more than 800 time units, state 2 moves to 3 and starts a combo of 5, which keeps
		// bodies loose in step.
		if (state == 2) {
			if (timer > 800) { 
				setState(3);
				timer = 0;
				MainCanvas.allowPoints = false;
				MainCanvas.comboTimer = 5;
			} else {
				timer += tick;
			}
		} else if (state == 3) {
			//Split into single segments spread in a circle
			Vector vec = getEffects();

			// Moves all but the last effect into queue; for A, B, C it queues A and B and C stays
			// on this body.
			for (int i = vec.size() - 1; i > 0; i--) {
				queue.addElement(vec.elementAt(0));
				vec.removeElementAt(0);
			}


			// One spark per extra segment; with one segment the loop is skipped, which also avoids
			// dividing 256 by zero.
			int count = segmentCount - 1;
			stuck = false;
			onSurface = false;
			surfaceHistory[0] = false;
			surfaceHistory[1] = false;
			surfaceHistory[2] = false;

			for (int i = 0; i < count; i++) {
				shrink();
				Character spark = world.createSpark(posX, posY, 10 << 12, heading, headingHistory, offsetX, offsetY);
				spark.surfaceHistory[0] = false;
				spark.surfaceHistory[1] = false;
				spark.surfaceHistory[2] = false;
				spark.heading = heading;
				spark.stuck = false;
				spark.onSurface = false;
				if (queue.size() > 0) {
					spark.addEffect((Prop) queue.elementAt(0));
					queue.removeElementAt(0);
				}

				//If this is last stone, add all extra props here
				if (i == count - 1 && queue.size() > 0) {
					for (int j = 0; j < queue.size(); j++) {
						spark.addEffect((Prop) queue.elementAt(j));
					}
					queue.removeAllElements();
					queue = null;
				}
				// Sparks spread evenly: count 3 gives angles 0, 85, 170 of 256, each rotating
				// (1300, 1300).
				int sine = FixedMath.sinRaw(i * (256 / count), false);
				int cosine = FixedMath.cosRaw(i * (256 / count), false);
				int k = 1300;
				int a = (k * cosine - k * sine) >> 12;
				int b = (k * sine + k * cosine) >> 12;

				spark.velX = a;
				spark.velY = b;
				spark.setState(0);
			}

			// Set directly, so prevState and the setState side effects are skipped.
			state = 0;
			stuck = false;
			onSurface = false;


		}

		if (flashing) {
			flashTimer += this.speed;
		}

		if (flashTimer > 500 || flagged) {
			flashTimer = 0;
			flashing = false;
		}


		// Flashing starts when the two older entries differ, one update after the surface change.
		surfaceHistory[2] = surfaceHistory[1];
		surfaceHistory[1] = surfaceHistory[0];
		surfaceHistory[0] = onSurface;
		if (surfaceHistory[1] != surfaceHistory[2]) {
			flashing = true;
		}

		if (observer != null) {
			if (!observer.hitTest(this, 0)) {
				observer = null;
			}
		}
	}
	
	
	/**
	 * Velocity is zeroed before speed is measured; with speed 0 and velX not above 0, each call
	 * subtracts (0+1)*10/2 = 5 from heading.
	 */
	public void brake() {
		findContacts();
		velX = 0;
		velY = 0;
		int speed = FixedMath.approxDistance(velX * this.speed, velY * this.speed);
		if (speed > 2048) {
			velX = velX * 220 >> 8;
			velY = velY * 220 >> 8;
			speed = 4096;
		}
		lastX = posX;
		lastY = posY;
		if (velX > 0) {
			heading += (((speed + 2048) >> 12) + 1) * 10 / 2;
		} else {
			heading -= (((speed + 2048) >> 12) + 1) * 10 / 2;
		}
		heading &= 0xFF;
	}
	
	
	public void addEffect(Prop prop) {
		effects.addElement(prop);
	}
	
	/**
	 * States 4 and 5 count as flying.
	 */
	public boolean isFlying() {
		int state = getState();
		if (state == 4 || state == 5) {
			return true;
		}
		return false;
	}
	
	public Vector getEffects() {
		return effects;
	}
	
	public void addEffects(Vector add) {
		for (int i = 0; i < add.size(); i++) {
			Prop prop = (Prop) add.elementAt(i);
			
			effects.addElement(prop);
			
		}
	}
	
	public void unfreeze() {
		frozen = false;
	}
	
	public void freeze() {
		frozen = true;
	}
	
	public void paint(Graphics g) {
		// View-relative pixel position, rounded with +2048, then rotated by the shared view angle
		// about the viewport centre.
		int x = ((posX - viewX + 2048) >> 12);
		int y = ((posY - viewY + 2048) >> 12);
		int size = this.size >> 12;
		int heading = this.heading;
		int sin_ = sinAngle;
		int cos_ = cosAngle;
		
		int sin = FixedMath.sin(heading);
		int cos = FixedMath.cos(heading);

		int i = 0;

		int xAdd = 0;
		int yAdd = 0;

		if (flashing) {
			xAdd = (segmentCount / 4) * FixedMath.sin(flashTimer >> 1) >> 12;
			yAdd = (segmentCount / 4) * FixedMath.cos(flashTimer >> 1) >> 12;
		}

		if (state == 2) {
			// In state 2 the drawn radius pulses from size-3 to size+2; radius 14 at timer 350
			// draws 11 + 3 = 14, never below 10.
			size = ((this.size >> 12) - 3) + (timer / 100) % 6;
			if (size < 10) size = 10;
		}
		
		int nx = (((x * cos_) - (y * sin_) + 2048) >> 12) + Viewport.centerX;
		int ny = (((x * sin_) + (y * cos_) + 2048) >> 12) + Viewport.centerY;
		if (color == colorMain) {
			MainCanvas.tokenSprites[segmentCount - 1].draw(g, nx, ny, 0);
			// The overlay sprite sits rY pixels along the rotated heading: 0 for radius 10,
			// 10-size+6 for markers at 14 or more, else 10-size+2.
			if (size == 10) {
				int rX = 0;
				int rY = 10 - size;

				int px = (((rX) * cos) - ((rY) * sin) + 2048 >> 12) + nx;
				int py = (((rX) * sin) + ((rY) * cos) + 2048 >> 12) + ny;
				
				if (facingFlag) {
					MainCanvas.arrowSprites[this.heading / 8].draw(g, px, py, 0);
				} else {
					MainCanvas.itemSprites[this.heading / 8].draw(g, px, py, 0);
				}
			} else {
				if (size > 10) {
					if (facingFlag) {
						if (size >= 14) {
							int rX = 0;
							int rY = 10 - size + 6;

							int px = (((rX) * cos) - ((rY) * sin) + 2048 >> 12) + nx;
							int py = (((rX) * sin) + ((rY) * cos) + 2048 >> 12) + ny;
							MainCanvas.markerSprites[this.heading / 8].draw(g, px, py, 0);
						} else {
							int rX = 0;
							int rY = 10 - size + 2;

							int px = (((rX) * cos) - ((rY) * sin) + 2048 >> 12) + nx;
							int py = (((rX) * sin) + ((rY) * cos) + 2048 >> 12) + ny;

							MainCanvas.barSprites[this.heading / 8].draw(g, px, py, 0);
						}
					} else {
						int rX = 0;
						int rY = 10 - size + 2;

						int px = (((rX) * cos) - ((rY) * sin) + 2048 >> 12) + nx;
						int py = (((rX) * sin) + ((rY) * cos) + 2048 >> 12) + ny;

						MainCanvas.extraSprites[this.heading / 8].draw(g, px, py, 0);
					}
				} 
			}

		} else {
			// Bodies of other colours draw as a filled circle of their radius.
			size = (size * 100 / 100);
			g.setColor(color);
			g.fillArc(nx - size, ny - size, size * 2, size * 2, 0, 360);
		}
		
		
		// Props are positioned from the view offset and rotated with heading and radius.
		for (i = 0; i < effects.size(); i++) {
			Prop prop = (Prop) effects.elementAt(i);
			prop.drawRotated(g, (viewX - this.posX) >> 12, ((viewY - this.posY)) >> 12, MainCanvas.viewAngle, this.heading, this.size >> 12);
		}

	}
	
	/**
	 * Writes the static angle, so it rotates every instance's drawing.
	 */
	public void setAngle(int a) {
		sinAngle = FixedMath.sin(a);
		cosAngle = FixedMath.cos(a);
	}
	
	public void setView(int x, int y) {
		this.viewX = x;
		this.viewY = y;
	}

	//Sweeps the circle along its velocity against the collision shapes and resolves the contacts.
	//Returns the number of contacts applied.
	private int findContacts() {

		hitFound = false;
		contactShapeId = -1;
		wallHit = false;
		contactCount = 0;
		int[] hit = null;

		float fixedToFloat = 0.00024414062F;
		float zero = 0;
		float one = 1.f;
		float minusOne = -1f;
		float negHalf = -0.5f;
		float two = 2.f;
		float four = 4.f;

		float distance = 640 * 1000;

		float E = 0.01f;
		float MinLength = 0.1f;

		int shapeCount = shapes.size();
		int lastContactCount = 0;
		boolean easyPass = false;
		int castHits = 0;
		int count = 0;
		
		boolean touching;
		while (count < 10) {
			//Get AABB box
			float smallVelX = velX * fixedToFloat;
			float smallVelY = velY * fixedToFloat;
			
			float smallEndX = smallVelX * speed;
			float smallEndY = smallVelY * speed;
			
			float mag = FixedMath.sqrt(smallVelX * smallVelX + smallVelY * smallVelY);
			
			float unitX = smallVelX / mag;
			float unitY = smallVelY / mag;
			float cX = posX * fixedToFloat;
			float cY = posY * fixedToFloat;
			float rad = size * fixedToFloat;
			
			//Get macro AABB box
			float pX1, pY1, pX2, pY2;
			
			if (smallEndX < zero) {
				pX1 = cX + smallEndX - rad - 1;
				pX2 = cX + rad + 1;
			} else {
				pX1 = cX - rad - 1;
				pX2 = cX + smallEndX + rad + 1;
			}
				
			if (smallEndY < zero) {
				pY1 = cY + smallEndY  - rad - 1;
				pY2 = cY + rad + 1;
			} else {
				pY1 = cY - rad - 1;
				pY2 = cY + smallEndY + rad + 1;
			}
			
			
			int x1 = (int) (pX1 * 4096.0F);
			int x2 = (int) (pX2 * 4096.0F);
			int y1 = (int) (pY1 * 4096.0F);
			int y2 = (int) (pY2 * 4096.0F);
			
			float mb;
			hit = null;
			float shortestCastDistance = distance;
			
			for (int shapeIndex = 0; shapeIndex < shapeCount; shapeIndex++) {
				short[] polygon = (short[]) shapes.elementAt(shapeIndex);
				// Layout: [0] id, [1..4] box minX, maxX, minY, maxY, then 9 shorts per line:
				// endpoints x1, y1, x2, y2, line box, and type.
				int lines = (polygon.length - 5) / 9;
				
				int j = 5; //Start here.
				
				//First do larger macro check
				int sx1 = polygon[1] << 12;
				int sx2 = polygon[2] << 12;
				int sy1 = polygon[3] << 12;
				int sy2 = polygon[4] << 12;
				
				// After a pass-through hit, shapes whose first line has type 3 are ignored for the
				// remaining passes.
				if (easyPass && polygon[j + 8] == 3) continue;

				if (x1 < sx2 && sx1 < x2 && y1 < sy2 && sy1 < y2) {
					for (int hitLine = 0; hitLine < lines; hitLine++) {
						int lx1 = polygon[j + 4] << 12;
						int lx2 = polygon[j + 5] << 12;
						int ly1 = polygon[j + 6] << 12;
						int ly2 = polygon[j + 7] << 12;
						
						// Lines of type 0 never collide.
						if (x1 < lx2 && lx1 < x2 && y1 < ly2 && ly1 < y2 && polygon[j + 8] != 0) {
							
							float pxC1 = polygon[j + 4];
							float pxC2 = polygon[j + 5];
							float pyC1 = polygon[j + 6];
							float pyC2 = polygon[j + 7];
							
							float x_1;
							float y_1;
							float x_2;
							float y_2;
							
							x_1 = polygon[j + 0];
							y_1 = polygon[j + 1];
							x_2 = polygon[j + 2];
							y_2 = polygon[j + 3];
							
							//Have a line, compute perpendicular normal
							
							float tNear = zero;
							float tFar = zero;
							touching = false;
							
							// Normal perpendicular to the line, (y2-y1, -(x2-x1)), made unit
							// length; d_p is the centre's signed distance from the line.
							float norm_x = polygon[j + 3] - polygon[j + 1];
							float norm_y = -(polygon[j + 2] - polygon[j + 0]);
							
							mb = FixedMath.sqrt(norm_x * norm_x + norm_y * norm_y);
							
							norm_x /= mb;
							norm_y /= mb;
							
							float denom =  (smallEndX * norm_x + smallEndY * norm_y);
							
							float d_p = norm_x * (cX - x_1) + norm_y * (cY - y_1);
							
							//If denom is zero, see if we are touching
							if (FixedMath.abs(denom) < E) {
								if (FixedMath.abs(d_p) <= rad) {
									tNear = zero;
									tFar = one;
									touching = true;	
								}
								
							} else {
								
								// These are the fractions of this move at which the circle centre
								// lies exactly rad away on either side of the line. Only the
								// overlap of [tNear, tFar] with [0, 1] counts as a hit.
								tNear = (rad - d_p) / denom;
								tFar = (-rad - d_p) / denom;
								
								
								if (tNear > tFar) {
									float t_extra = tNear;
									tNear = tFar;
									tFar = t_extra;
								}
								
								if (tNear > one || tFar < zero) {
									//Not touching 
									touching = false;
								} else {
									//We have a hit
									touching = true;
									if (tNear < zero) tNear = zero; 
									if (tFar > one) tFar = one;
								}
							}
							// Overlap contact: foot point on the line and pushed-out centre, kept
							// only inside the line box and swept box. hit[7] = -1 and
							// shortestCastDistance = -1, so no later line sweep with t >= 0
							// replaces it.
							if (FixedMath.abs(d_p) < rad) {
								//Already overlapping the line
								float new_x = cX - norm_x * FixedMath.abs(d_p);
								float new_y = cY - norm_y * FixedMath.abs(d_p);
								
								float new_x2 = new_x + norm_x * rad;
								float new_y2 = new_y + norm_y * rad;
								
								boolean a = true;
								boolean b = true;
								if (new_x < pxC1 || new_x > pxC2) a = false;
								if (new_y < pyC1 || new_y > pyC2) b = false;
								
								if (a && b) {
									if (new_x >= pX1 && new_x <= pX2 && new_y >= pY1 && new_y <= pY2) {
										hitFound = true;
										hit = hitResult;
										hit[0] = (int) (new_x2 * 4096.0F);
										hit[1] = (int) (new_y2 * 4096.0F);
										hit[4] = (int) (norm_x * 4096.0F);
										hit[5] = (int) (norm_y * 4096.0F);
										hit[2] = (int) (new_x * 4096.0F);
										hit[3] = (int) (new_y * 4096.0F);
										hit[8] = hit[2];
										hit[9] = hit[3];
										hit[6] = 0;
										hit[12] = polygon[0];
										hit[7] = -1;
										hit[13] = polygon[j + 8];
										shortestCastDistance = -1;

										if (polygon[j + 8] == 3 && polygon[0] != -1) {
											world.tryActivate(polygon[0], 0, 0);
										}
									}
								}
							}
							
							boolean a;
							boolean b;
							
							if (touching) {
								// Contact point is the centre at tNear moved rad against the
								// normal; it must lie in the line's box.
								float newX1 = cX + tNear * smallEndX;
								float newY1 = cY + tNear * smallEndY;
									
								float shift_x = newX1 - norm_x * rad;
								float shift_y = newY1 - norm_y * rad;

								a = true;
								b = true;
								if (shift_x < pxC1 || shift_x > pxC2) a = false;
								if (shift_y < pyC1 || shift_y > pyC2) b = false;
								
								if (a && b) {
									if (shift_x >= pX1 && shift_x <= pX2 && shift_y >= pY1 && shift_y <= pY2) {	
										//First collision is our worry
										if (tNear < shortestCastDistance) {
											hit = hitResult;
											hit[0] = (int) (newX1 * 4096.0F);
											hit[1] = (int) (newY1 * 4096.0F);
											hit[4] = (int) (norm_x * 4096.0F);
											hit[5] = (int) (norm_y * 4096.0F);
											hit[2] = (int) (shift_x * 4096.0F);
											hit[3] = (int) (shift_y * 4096.0F);
											hit[8] = polygon[j + 0] << 12;
											hit[9] = polygon[j + 1] << 12;
											hit[6] = 0;
											hit[12] = polygon[0];
											// Travel to the contact in speed units; applyHit
											// subtracts it from speed.
											hit[7] = (int) (speed * tNear);
											hit[13] = polygon[j + 8];
											shortestCastDistance = tNear;
											castHits++;
										}
									}
								}

							}
								
							//Cast both end points against the movement
							float x_k;
							float y_k;
							for (int i = 0; i < 2; i++) {
								x_k = x_1;
								y_k = y_1;
								if (i == 1) {
									x_k = x_2;
									y_k = y_2;
								}
								
								// Solves |c + t*m - k|² = rad² for each endpoint k, with m the
								// full move.
								float a2 = smallEndX * smallEndX + smallEndY * smallEndY;
								float b2 = two * (smallEndX * (cX - x_k) + smallEndY * (cY - y_k));
								float c2 = (cX - x_k) * (cX - x_k) + (cY - y_k) * (cY - y_k) - rad * rad;
								float d2 = b2 * b2 - four * a2 * c2;
								
								//If we are touching, easy math
								if ((cX - x_k) * (cX - x_k) + (cY - y_k) * (cY - y_k) < rad * rad) {
									hitFound = true;

									float mc = FixedMath.sqrt((cX - x_k) * (cX - x_k) + (cY - y_k) * (cY - y_k));

									hit = hitResult;
									hit[0] = (int) ((cX + (cX - x_k) / mc * (rad - mc)) * 4096.0F);
									hit[1] = (int) ((cY + (cY - y_k) / mc * (rad - mc)) * 4096.0F);
									hit[4] = (int) ((cX - x_k) / mc * 4096.0F);
									hit[5] = (int) ((cY - y_k) / mc * 4096.0F);
									hit[2] = (int) (x_k * 4096.0F);
									hit[3] = (int) (y_k * 4096.0F);
									hit[8] = hit[2];
									hit[9] = hit[3];
									hit[6] = 0;
									hit[12] = polygon[0];
									hit[7] = -1;
									hit[13] = polygon[j + 8];
									shortestCastDistance = -1;
									
								} else if (d2 >= zero) {
									float signB;
									if (b2 < zero) {
										signB = minusOne;
									} else {
										signB = one;
									}
									// Stable root form: q = -0.5(b + sign(b)·sqrt(d)) gives roots
									// q/a and c/q; the smaller one in [0, 1] is used.
									float t1 = negHalf * (b2 + (signB) * FixedMath.sqrt(d2));
									float t2 = c2 / t1;
									
									t1 = t1 / a2;
									
									if (t2 < t1) {
										float tr = t1;
										t1 = t2;
										t2 = tr;
									}
									
									float t_final = 0;
									touching = false;
									if (t1 >= zero && t1 <= one) {
										t_final = t1;
										touching = true;
									} else if (t2 >= zero && t2 <= one) {
										t_final = t2;
										touching = true;
									}
									
									if (touching) {
										//We hit the point
										if (t_final < shortestCastDistance) {
											float destX = cX + t_final * smallEndX;
											float destY = cY + t_final * smallEndY;
												
											float gx = destX - x_k;
											float gy = destY - y_k;
											float mg = FixedMath.sqrt(gx * gx + gy * gy);
											
											gx /= mg;
											gy /= mg;

											hit = hitResult;
											hit[0] = (int) (destX * 4096.0F);
											hit[1] = (int) (destY * 4096.0F);
											hit[4] = (int) (gx * 4096.0F);
											hit[5] = (int) (gy * 4096.0F);
											hit[2] = (int) (x_k * 4096.0F);
											hit[3] = (int) (y_k * 4096.0F);
											hit[8] = (int) (x_k * 4096.0F);
											hit[9] = (int) (y_k * 4096.0F);
											hit[6] = 1;
											hit[12] = polygon[0];
											// Uses the smaller root t1 even when t2 was chosen.
											hit[7] = (int) (speed * t1);
											hit[13] = polygon[j + 8];
											shortestCastDistance = t_final;
										}
									}
									
								}
							}
							
						}
						j += 9;
					}
				}
			}
			
			if (hit != null) {
				// A pass-through with a flag activates it and clears the normal, then the sweep
				// repeats without pass-through shapes.
				if (hit[13] == 3 && hit[12] != -1) {
					world.tryActivate(hit[12], 0, 0);
					contactShapeId = hit[12];
					easyPass = true;
					dirY = 0;
					dirX = 0;
				} else {
					contactShapeId = hit[12];
					applyHit(hit);
					lastContactCount++;
					// A body that has settled during the response ends the sweep.
					if (stuck) return lastContactCount;
				}
				// Flying states stop after one contact; others re-sweep the remaining travel until
				// the velocity is negligible or 10 passes are used.
				if (state != 4 && state != 5) {
					if (FixedMath.sqrt(velX * velX + velY * velY) < MinLength) {
						return lastContactCount;
					}
					count++;
					continue;
				}
				return lastContactCount;
			}
			if (lastContactCount == 0) onSurface = false;
			else onSurface = true;
			return lastContactCount;
		}

		// Reached only after 10 passes, and reports 0 contacts.
		onSurface = false;
		return 0;
	}
	
	
	/**
	 * Settled means a slow body resting on a normal within 96 of fully negative y, not frozen, not
	 * in a hotspot, not on an interactive shape and not auto-scrolling.
	 */
	private boolean isSettled(int limit) {
		int speed = FixedMath.approxDistance(velX, velY);
		if (onSurface && dirY <= -4000 && speed < limit && !frozen && observer == null && !world.isInteractive(contactShapeId) && !MainCanvas.autoScroll) {
			return true;
		}
		return false;
	} 

}

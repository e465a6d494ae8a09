/*
 * Runs one enemy as a small state machine: 1 patrols left and right around its home point, 2
 * steers toward the first element of the shared entities vector, 3 holds that entity, 4 lets it
 * go, 5 falls while leaving a confetti trail, and 6 does nothing. update moves the chaser in 20.12
 * fixed point and changes state through setState, which applies the entry rules of each state.
 * paint rotates the pixel position about a center point into viewport coordinates and picks a
 * sprite frame by state. paint also moves a falling chaser to state 6 once it leaves the screen.
 * The static world and entities are shared by every instance, so setWorld and setEntities must be
 * called before update or paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Enemy that patrols around its home point, chases the first entity and
 * holds it, and falls off the screen once it is hit.
 */
public class Chaser implements LevelObject {
    /**
     * Shared by all chasers; paint and update cast it to BaseCanvas.
     */
    public static MainCanvas world;
    public int x;
    public int y;
    public int speed;
    public int timer;
    public int state;
    public int[] coords;
    public int targetX;
    public int targetY;
    public int homeX;
    public int homeY;
    /**
     * Sign of the patrol step, -1 or 1; a new chaser starts moving toward smaller x.
     */
    public int direction;
    /**
     * 125 after each patrol turn; set to 20 when a chase is dropped for leaving the home range.
     */
    public int detectRadius;
    /**
     * x before the latest chase step, compared with x in paint to choose the facing frame.
     */
    public int lastX;
    /**
     * Only element 0 is chased, and the knock-off paths in update need the size to be exactly 1.
     */
    public static Vector entities;
    /**
     * Fixed-point x step applied on each falling update, set to between -10 and 10 pixels when the
     * fall starts from a chase.
     */
    public int driftX;
    public Sprite[] sprites;
    /**
     * Ring of 20 x/y pairs in pixel coordinates; trailHead counts pairs written and trailCount,
     * capped at 20, is how many recent pairs are drawn.
     */
    private int[] trail;
    public int trailHead;
    public int trailCount;

    /**
     * Called on entry to state 5, so each fall starts with an empty trail.
     */
    private void resetTrail() {
        trailHead = 0;
        trailCount = 0;
        trail = new int[40];
    }

    public Chaser(int x, int y, Sprite[] sprites) {
        speed = 10;
        coords = new int[3];
        direction = -1;

        // positions are kept in 20.12 fixed point
        this.x = (homeX = x << 12);
        this.y = (this.homeY = y << 12);
        state = 1;
        detectRadius = 125;
        this.sprites = sprites;
    }

    public void reset() {
    }

    /**
     * Returns the same array on every call, holding pixel x, pixel y and detectRadius, so a kept
     * reference sees later values.
     */
    public int[] getPoints() {
        coords[0] = x >> 12;
        coords[1] = y >> 12;
        coords[2] = this.detectRadius;
        return coords;
    }

    public static void setWorld(MainCanvas world) {
        Chaser.world = world;
    }

    public void paint(Graphics g, int centerX, int centerY,
                      int angle) {
        if (getState() == 6) {
            return;
        }

        // The products are shifted right by 12, so sin and cos are read as 12-bit fractions; the
        // offset from (centerX, centerY) is rotated and then placed around the viewport center.
        int xPos = x >> 12;
        int yPos = y >> 12;
        int sin = FixedMath.sin(angle);
        int cos = FixedMath.cos(angle);
        int dX = xPos - centerX;
        int dY = yPos - centerY;
        int dXRot = (dX * cos - dY * sin) >> 12;
        int dYRot = (dX * sin + dY * cos) >> 12;
        int x2 = Viewport.centerX + dXRot;
        int y2 = Viewport.centerY + dYRot;
        int popOffScreenX = 0;
        int popOffScreenY = 0;
        // With both margins at 0, a falling chaser goes to state 6 as soon as its center leaves
        // the screen. Both paint and update do nothing in state 6.
        if (state == 5 && ((x2 <= -popOffScreenX) || (x2 >= Viewport.screenWidth
                + popOffScreenX) || (y2 <= -popOffScreenY) ||
                (y2 >= Viewport.screenHeight + popOffScreenY))) {
            state = 6;
        }
        int spriteIndex = 0;


        switch (state) {
            case 1:
                spriteIndex = 0;
                break;
            case 2:
                // A positive difference means the last chase step lowered x.
                if (lastX - x > 0) {
                    spriteIndex = 1;
                } else {
                    spriteIndex = 2;
                }
                break;
            case 3:
                spriteIndex = 3;
                break;
            case 4:
                spriteIndex = 3;
                break;
            case 5:
                spriteIndex = 5;
                // 绘制碎片
                for (int i = 0; i < trailCount; i++) {
                    // Walks the newest trailCount pairs from oldest to newest; with 20 slots,
                    // trailHead 26 and trailCount 20, i = 0 gives (26 - 20 + 0 + 20) % 20 = 6, and
                    // adding 20 keeps the left side non-negative.
                    int index = (trailHead - trailCount + i + trail.length / 2) % (trail.length / 2);
                    // Trail points are already in pixels, so they are rotated without a shift on
                    // input; dXRot and dYRot are reused only after x2 and y2 have been fixed.
                    int x3 = (dXRot = trail[index * 2] - centerX) *
                            cos - (dYRot = trail[index * 2 + 1] - centerY) * sin >> 12;
                    x3 = Viewport.centerX + x3;
                    int y3 = dXRot * sin + dYRot * cos;
                    y3 = (y3 >> 12) + Viewport.centerY;
                    // i from 0 to 6 picks sprite 4, 7 to 13 picks 9, and 14 to 19 picks 14, so
                    // older pieces use lower indices.
                    int spriteIndex2 = 4 + 5 * (i * 3 / (trail.length / 2));
                    Confetti.sprites[spriteIndex2].draw(g, x3, y3, 0);
                }
                break;
        }

        ((BaseCanvas) Chaser.world).drawSpriteFrame(g, sprites, spriteIndex, x2, y2, 0);
    }


    public void paintShadow(Graphics g, int xOffset, int yOffset, int rotOffset) {
    }


    public void update(int delta) {
        if (Chaser.entities.size() == 0 || getState() == 6) {
            return;
        }

        Character entity = (Character) Chaser.entities.elementAt(0);
        int xDistance = 0;
        int yDistance = 0;


        switch (state) {
            case 1:
                ((BaseCanvas) Chaser.world).updateTimer(0, delta);
                // 307200 is 75 << 12, so the patrol moves 75 pixels per second; delta 40 ms gives
                // 3 pixels.
                x += direction * delta *
                        307200 / 1000;


                // Eases y back toward homeY in proportion to the gap: 50 pixels off with delta 100
                // gives 20480, which is 5 pixels.
                y += (homeY - y >> 12) * delta * 4096 / 1000;

                // Reverses once the chaser is more than 200 pixels from homeX on its current side.
                if ((direction == -1) &&
                        (homeX - x >> 12) > 200) {
                    direction = 1;
                    detectRadius = 125;
                }

                if ((direction == 1) &&
                        (x - homeX >> 12) > 200) {
                    direction = -1;
                    detectRadius = 125;
                }

                break;
            case 2:
                ((BaseCanvas) Chaser.world).updateTimer(1, delta);
                ((BaseCanvas) Chaser.world).updateTimer(2, delta);

                xDistance = entity.posX - x >> 12;
                yDistance = entity.posY - y >> 12;

                // A zero component becomes 1 pixel, so an axis that is already lined up still
                // moves a little toward larger values.
                if (xDistance == 0) {
                    xDistance = 1;
                }
                if (yDistance == 0) {
                    yDistance = 1;
                }


                lastX = x;

                // Each axis closes distance times delta / 1000: 100 pixels away with delta 50
                // moves 5 pixels.
                x += xDistance * delta * 4096 / 1000;


                y += yDistance * delta * 4096 / 1000;

                // Contact means an approximate distance under 10 pixels plus the entity's size in
                // pixels.
                if (FixedMath.approxDistance(xDistance, yDistance) < 10 + (
                        entity.size >> 12)) {
                    // A fast entity knocks the chaser off, but only when it is the only entity; a
                    // slow one is grabbed.
                    if (FixedMath.approxDistance(entity.velX,
                            entity.velY) > 1024) {
                        if (Chaser.entities.size() == 1) {
                            setState(5);
                            // The millisecond clock modulo 21, minus 10, gives a drift of -10 to
                            // 10 pixels per update.
                            driftX = ((int) (System.currentTimeMillis() %
                                    (10 + 10 + 1) - 10)) << 12;


                            MainCanvas.
                                    incrementRetries();
                            entity.velX = (entity.velY = 0);
                        }
                    } else {
                        setState(3);
                        Chaser.this.targetX = entity.posX;
                        Chaser.this.targetY = entity.posY;
                        entity.setState(9);
                    }
                }

                // Skipped when contact has already changed the state; straying beyond 200 pixels
                // drops the chase and narrows detectRadius to 20.
                if (state == 2 && FixedMath
                        .approxDistance((x - homeX) >> 12, (y - homeY) >>
                                12) > 200) {
                    setState(1);
                    detectRadius = 20;
                }

                break;
            case 3:
                ((BaseCanvas) Chaser.world).updateTimer(3, delta);
                timer += delta;
                // Pulls the held entity's x halfway toward the chaser on each update.
                entity.posX += (x - entity.posX) / 2;

                // After more than 3000 ms of holding, setState(4) shrinks the entity and restarts
                // the timer.
                if (timer > 3000) {
                    setState(4);
                    entity.setState(0);
                }

                break;
            case 4:
                ((BaseCanvas) Chaser.world).updateTimer(3, delta);
                timer += delta;
                // setState(1) does not end this update, so the knock-off check below still runs.
                if (timer > 5000) {
                    setState(1);
                }

                xDistance = entity.posX - x >> 12;
                yDistance = entity.posY - y >> 12;

                if (xDistance == 0) {
                    xDistance = 1;
                }
                if (yDistance == 0) {
                    yDistance = 1;
                }

                entity.onSurface = false;
                // Knocking the chaser off in this state needs entity speed above 2048, twice the
                // threshold used while chasing.
                if (Chaser.entities.size() == 1 && FixedMath.approxDistance(xDistance, yDistance) < 10 + (
                        entity.size >> 12) && FixedMath.approxDistance(entity.velX,
                        entity.velY) > 2048) {
                    setState(5);
                    MainCanvas.
                            incrementRetries();

                    entity.velX = (entity.velY = 0);
                    // Spawns an object at the chaser's position with 40960 (10 << 12) and a
                    // negative velY, opposite to the falling direction.
                    Chaser.world
                            .createObject(x, y, 40960).velY = -1024;
                    // Restarts the timer so trail pieces are spaced from the start of the fall.
                    timer = 0;
                }
                break;
            case 5:
                ((BaseCanvas) Chaser.world).updateTimer(5, delta);
                // delta << 10 is delta / 4 pixels, so 40 ms drops 10 pixels.
                y += (delta << 10);
                x += driftX;
                timer += delta;
                // About every 50 ms, two jittered pairs are written at trailHead modulo 20,
                // overwriting the oldest once the ring is full.
                if (timer > 50) {
                    int offset = (int) System.currentTimeMillis();
                    // For a non-negative clock value, each jitter lies between -11 and 9 pixels.
                    trail[(trailHead % (trail.length / 2) * 2)] = (x >> 12) + (offset %
                            383 % 21 - 11);
                    trail[(trailHead % (trail.length / 2) * 2 + 1)] = (y >> 12) + (offset %
                            827 % 21 - 11);
                    trailHead += 1;
                    trail[(trailHead % (trail.length / 2) * 2)] = (x >> 12) + (offset %
                            733 % 21 - 11);
                    trail[(trailHead % (trail.length / 2) * 2 + 1)] = (y >> 12) + (offset %
                            531 % 21 - 11);
                    trailHead += 1;
                    // The count grows 2, 4, … up to 20, matching the ring capacity.
                    if (trailCount < 20) {
                        trailCount += 2;
                    }
                    timer = 0;
                }
                break;

        }
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        // A chase is refused when the chaser is more than 200 pixels from home; it patrols
        // instead.
        if ((state == 2) && (FixedMath
                .approxDistance((x - homeX) >> 12, (y - homeY) >>
                        12) > 200)) {
            state = 1;
        }
        if (state == 3) {
            timer = 0;
        }
        if (state == 4) {
            ((Character) Chaser.entities.elementAt(0)).shrink();
            timer = 0;
        }
        if (state == 5) {
            resetTrail();
        }
        this.state = state;
    }

    public static void setEntities(Vector entities) {
        Chaser.entities = entities;
    }
}

/*
 * Runs a moving platform that a single unit can ride, and draws it rotated with the camera. update
 * reads the shared units vector and game.playerX, sets each unit's mode from its height against
 * the platform top curY, and drives a state machine. A unit that lands is held for 1500 ms (state
 * 4), then the platform climbs towards closeY (state 1) and stops there (state 2); without a
 * mounted unit it slides back to its rest height (state 3, then 0). setGame and setUnits must be
 * called before update, and drawGate derives its drawn height from the curY left by the last
 * update.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Gate {
    /**
     * Positions are fixed point with 12 fraction bits (x << 12, so one unit is 4096); curY is the
     * platform top a mounted unit stands on, and state picks the branch taken in update.
     */
    public int worldX, curY, openY, closeY, state = 0, height;
    /**
     * Shared by all gates; only element 0 can mount, and only when it is the sole unit.
     */
    private static Vector units;
    /**
     * Radii in pixels for the two knob discs and the outer and inner arcs drawn by drawGate.
     */
    public int knobRadius = 15, innerRadius = 20, outerRadius = 25;
    /**
     * Milliseconds summed from update's dt while in state 4, reset to zero on mounting.
     */
    public int stateTime;
    private int[][] shape;
    public static MainCanvas game;
    /**
     * Time value of the last drawGate call; a call with the same value draws nothing.
     */
    private int lastFrame;
    /**
     * Vertex triples in pixels relative to the marker centre, each filled as one triangle while
     * climbing; the length must stay a multiple of three because drawGate reads d, d + 1 and d +
     * 2.
     */
    private final static int[][] SHAPE_POINTS = new int[][]{
            {8, -15},
            {-8, -15},
            {3, -18},
            {3, -18},
            {-8, -15},
            {-3, -18},

            {7, -7},
            {8, -15},
            {13, -8},
            {8, 19},
            {-8, 19},
            {3, 22},

            {3, 22},
            {-8, 19},
            {-3, 22},
            {6, 10},
            {8, 19},
            {13, 12},

            {-5, 10},
            {-8, 19},
            {-13, 12},
            {-7, -7},
            {-8, -15},
            {-13, -8},

            {-5, -9},
            {-13, -8},
            {-13, 12},
            {5, -9},
            {13, -8},
            {13, 12},

            {13, 12},
            {6, 14},
            {7, -11},
            {-13, 12},
            {-6, 15},
            {-7, -15},

            {-8, 19},
            {8, 19},
            {8, -15},
            {8, -15},
            {-8, -15},
            {-8, 19},

            {13, -8},
            {15, 4},
            {13, 12},
            {-13, -8},
            {-15, 4},
            {-13, 12},

            {-12, -9},
            {-15, 4},
            {-12, 13},
            {12, -9},
            {15, 3},
            {12, 13}
    };

    /**
     * x, o and c are whole units stored shifted to fixed point; the platform starts 50 units above
     * openY, its rest height. percent is 100, so the radii keep their field values.
     */
    public Gate(int x, int o, int c) {
        worldX = x << 12;
        openY = o << 12;
        closeY = c << 12;
        curY = openY - (50 << 12);
        int percent = 100;
        knobRadius = (knobRadius * percent) / 100;
        innerRadius = (innerRadius * percent) / 100;
        outerRadius = (outerRadius * percent) / 100;
    }

    public void reset() {
    }

    public static void setGame(MainCanvas g) {
        game = g;
    }

    public static void setUnits(Vector u) {
        units = u;
    }

    /**
     * dt is elapsed milliseconds; passIdx is compared with the unit's carrierIndex, so only the
     * gate a unit mounted on moves it.
     */
    public void update(int dt, int passIdx) {
        boolean mounted = false;
        // Gates more than one screen width away horizontally from game.playerX are not updated at
        // all.
        if (FixedMath.abs((worldX >> 12) - game.playerX) > Viewport.screenWidth) return;
        Character player = null;
        if (units.size() > 0) player = (Character)units.elementAt(0);
        if (units.size() == 1) {
            // Within 50 units horizontally, a unit whose bottom (posY + size) is at or above curY
            // gets mode 0 and one below it mode 2; farther away it gets mode 3. A launching unit
            // in state 6 is released to state 0 and sends the gate back to state 3.
            if (FixedMath.abs(worldX - player.posX) < (50 << 12)) {
                if (player.launching) {
                    if (player.getState() == 6) {
                        player.setState(0);
                        state = 3;
                    }
                }
                if (player.posY + player.size <= curY) player.setMode(0, worldX);
                else player.setMode(2, worldX);
            } else player.setMode(3, worldX);
            // Mounting: a unit passing from mode 0 to mode 2 while moving down is put into state 6
            // with this gate's passIdx as its carrierIndex, and the wait timer restarts.
            if (player.getPrevMode() == 0 && player.getMode() == 2 && player.velY > 0) {
                player.setState(6);
                player.setMode(1, worldX);
                player.setCarrierIndex(passIdx);
                state = 4;
                stateTime = 0;
            }
            if (player.getState() == 6) {
                player.onSurface = true;
                mounted = true;
            }
        } else {
            // With several units none can mount; player ends as the last one and decides the
            // carrierIndex check below.
            for (int d = 0; d < units.size(); d++) {
                player = (Character)units.elementAt(d);
                player.setMode(3, worldX);
            }
        }
        // Only the gate whose passIdx equals the unit's carrierIndex continues; with no units player is
        // null and the gate goes on to the return state.
        if (player != null && player.getCarrierIndex() != passIdx) return;
        // Without a mounted unit the gate always takes the return branch, so states 0, 4, 1 and 2
        // only run while the single unit is in state 6.
        if (!mounted) state = 3;
        // The unit is snapped so its bottom sits on curY, downward speed is cleared, it moves half
        // the remaining way to worldX per call, and its heading loses a fifth while above 5, else
        // becomes 0 (50 becomes 40, a negative heading becomes 0).
        if (state == 0) {
            if (units.size() == 1) {
                player = (Character)units.elementAt(0);
                if (player.getState() == 6) {
                    player.posY = curY - player.size;
                    if (player.velY > 0) player.velY = 0;
                    player.posX += (worldX - player.posX) / 2;
                    player.velX = 0;
                    if (player.heading != 0) {
                        if (player.heading > 5) player.heading -= player.heading / 5;
                        else player.heading = 0;
                    }
                }
            }
        } else if (state == 4) {
            // Once more than 1500 ms of dt has accumulated, with the unit still in state 6, the
            // platform starts to climb.
            stateTime += dt;
            // keep the unit on top of the gate
            if (units.size() == 1) {
                player = (Character)units.elementAt(0);
                if (player.getState() == 6) {
                    player.posY = curY - player.size;
                    if (player.velY > 0) player.velY = 0;
                    player.posX += (worldX - player.posX) / 2;
                    player.velX = 0;
                    if (player.heading != 0) {
                        if (player.heading > 5) player.heading -= player.heading / 5;
                        else player.heading = 0;
                    }
                }
            }
            if (stateTime > 1500) {
                if (units.size() == 1 && ((Character)units.elementAt(0)).getState() == 6) {
                    state = 1;
                }
            }
        } else if (state == 1) {
            // Climbs a fixed 5 units per call regardless of dt, so the climb speed follows the
            // call rate; heading is not damped in this state.
            curY -= 5 * 4096;
            // keep the unit on top of the gate
            if (units.size() == 1) {
                player = (Character)units.elementAt(0);
                if (player.getState() == 6) {
                    player.posY = curY - player.size;
                    if (player.velY > 0) player.velY = 0;
                    player.posX += (worldX - player.posX) / 2;
                    player.velX = 0;
                }
            }
            // curY is not clamped to closeY here, so it can end up to 5 units past it.
            if (curY <= closeY) {
                state = 2;
            }
        } else if (state == 3) {
            // Descends at 300 units per second: dt = 20 adds 300 * 4096 * 20 / 1000 = 24576, six
            // units. The product exceeds int range for dt of 1748 or more. The result is clamped
            // at the rest height before returning to state 0.
            curY += (300 * 4096 * dt) / 1000;
            if (curY >= openY - (50 << 12)) {
                curY = openY - (50 << 12);
                state = 0;
            }
        } else if (state == 2) {
            // keep the unit on top of the gate
            if (units.size() == 1) {
                player = (Character)units.elementAt(0);
                if (player.getState() == 6) {
                    player.posY = curY - player.size;
                    if (player.velY > 0) player.velY = 0;
                    player.posX += (worldX - player.posX) / 2;
                    player.velX = 0;
                }
            }
        }
    }

    /**
     * Each anchor point is an offset from the platform's view-relative position (lx, ly), rotated
     * by viewAngle with 4096-scaled sin and cos and moved to the viewport centre. Adding 2048
     * before >> 12 rounds to the nearest pixel instead of flooring.
     */
    public void drawGate(Graphics g, int viewX, int viewY, int time) {
        if (time == lastFrame) return;
        lastFrame = time;
        // At rest curY is openY - 50 units, giving 100; each unit climbed adds one, so ly + height
        // stays at the same world y and the column's bottom corners 3 and 4 do not move.
        height = ((openY - curY) >> 12) + 50;
        int sn = FixedMath.sin(MainCanvas.viewAngle);
        int cs = FixedMath.cos(MainCanvas.viewAngle);
        int lx = (worldX >> 12) - viewX;
        int ly = (curY >> 12) - viewY;
        int centerX1 = ((lx - 50) * cs - (ly + 15) * sn + (1 << (12 - 1))) >> 12;
        centerX1 += Viewport.centerX;
        int centerY1 = ((lx - 50) * sn + (ly + 15) * cs + (1 << (12 - 1))) >> 12;
        centerY1 += Viewport.centerY;
        int centerX2 = ((lx + 50) * cs - (ly + 15) * sn + (1 << (12 - 1))) >> 12;
        centerX2 += Viewport.centerX;
        int centerY2 = ((lx + 50) * sn + (ly + 15) * cs + (1 << (12 - 1))) >> 12;
        centerY2 += Viewport.centerY;

        int centerX3 = ((lx - 50) * cs - (ly + height) * sn + (1 << (12 - 1))) >> 12;
        centerX3 += Viewport.centerX;
        int centerY3 = ((lx - 50) * sn + (ly + height) * cs + (1 << (12 - 1))) >> 12;
        centerY3 += Viewport.centerY;
        int centerX4 = ((lx + 50) * cs - (ly + height) * sn + (1 << (12 - 1))) >> 12;
        centerX4 += Viewport.centerX;
        int centerY4 = ((lx + 50) * sn + (ly + height) * cs + (1 << (12 - 1))) >> 12;
        centerY4 += Viewport.centerY;

        int centerX5 = ((lx - 20) * cs - (ly + 35) * sn + (1 << (12 - 1))) >> 12;
        centerX5 += Viewport.centerX;
        int centerY5 = ((lx - 20) * sn + (ly + 35) * cs + (1 << (12 - 1))) >> 12;
        centerY5 += Viewport.centerY;
        int centerX6 = ((lx + 20) * cs - (ly + 35) * sn + (1 << (12 - 1))) >> 12;
        centerX6 += Viewport.centerX;
        int centerY6 = ((lx + 20) * sn + (ly + 35) * cs + (1 << (12 - 1))) >> 12;
        centerY6 += Viewport.centerY;

        int centerX7 = (lx * cs - (ly + 65) * sn + (1 << (12 - 1))) >> 12;
        centerX7 += Viewport.centerX;
        int centerY7 = (lx * sn + (ly + 65) * cs + (1 << (12 - 1))) >> 12;
        centerY7 += Viewport.centerY;

        int centerX8 = ((lx - 35) * cs - (ly) * sn + (1 << (12 - 1))) >> 12;
        centerX8 += Viewport.centerX;
        int centerY8 = ((lx - 35) * sn + (ly) * cs + (1 << (12 - 1))) >> 12;
        centerY8 += Viewport.centerY;
        int centerX9 = ((lx + 35) * cs - (ly) * sn + (1 << (12 - 1))) >> 12;
        centerX9 += Viewport.centerX;
        int centerY9 = ((lx + 35) * sn + (ly) * cs + (1 << (12 - 1))) >> 12;
        centerY9 += Viewport.centerY;

        int centerX10 = ((lx + 35) * cs - (ly + 15) * sn + (1 << (12 - 1))) >> 12;
        centerX10 += Viewport.centerX;
        int centerY10 = ((lx + 35) * sn + (ly + 15) * cs + (1 << (12 - 1))) >> 12;
        centerY10 += Viewport.centerY;
        int centerX11 = ((lx - 35) * cs - (ly + 15) * sn + (1 << (12 - 1))) >> 12;
        centerX11 += Viewport.centerX;
        int centerY11 = ((lx - 35) * sn + (ly + 15) * cs + (1 << (12 - 1))) >> 12;
        centerY11 += Viewport.centerY;
        // Two triangle pairs fill the column down to corners 3 and 4, one from the top edge
        // (points 1, 2 at ±50) and one from a narrower edge (8, 9 at ±35). The knobs are discs on
        // points 10 and 11, and sprites 2 and 3 are both drawn at points 5 and 6.
        g.setColor(0xe51a5a);
        MainCanvas.drawOnInstance(g, centerX1, centerY1, centerX2, centerY2, centerX4, centerY4);
        MainCanvas.drawOnInstance(g, centerX1, centerY1, centerX3, centerY3, centerX4, centerY4);
        MainCanvas.drawOnInstance(g, centerX8, centerY8, centerX9, centerY9, centerX4, centerY4);
        MainCanvas.drawOnInstance(g, centerX8, centerY8, centerX3, centerY3, centerX4, centerY4);
        g.fillArc(centerX10 - knobRadius, centerY10 - knobRadius, knobRadius * 2, knobRadius * 2, 0, 360);
        g.fillArc(centerX11 - knobRadius, centerY11 - knobRadius, knobRadius * 2, knobRadius * 2, 0, 360);
        MainCanvas.iconSprites[2].draw(g, centerX5, centerY5, 0);
        MainCanvas.iconSprites[2].draw(g, centerX6, centerY6, 0);
        MainCanvas.iconSprites[3].draw(g, centerX5, centerY5, 0);
        MainCanvas.iconSprites[3].draw(g, centerX6, centerY6, 0);
        g.setColor(0x660C00);
        // While climbing, the marker is filled from SHAPE_POINTS around a centre 84 pixels below
        // the platform top before rotation; otherwise a ring segment is drawn at point 7.
        if (state == 1) {
            int wx = lx;
            int wy = ly + 84;
            // Unlike the anchor points, this centre gets no rounding term, so it is floored.
            int rx = (wx * cs - wy * sn) >> 12;
            wy = (wx * sn + wy * cs) >> 12;
            wx = rx;
            wx += Viewport.centerX;
            wy += Viewport.centerY;
            shape = SHAPE_POINTS;
            // one rotated triangle per three points
            for (int d = 0; d < shape.length; d += 3) {
                centerX1 = ((shape[d][0] * cs - shape[d][1] * sn + (1 << (12 - 1))) >> 12) + wx;
                centerY1 = ((shape[d][0] * sn + shape[d][1] * cs + (1 << (12 - 1))) >> 12) + wy;
                centerX2 = ((shape[d + 1][0] * cs - shape[d + 1][1] * sn + (1 << (12 - 1))) >> 12) + wx;
                centerY2 = ((shape[d + 1][0] * sn + shape[d + 1][1] * cs + (1 << (12 - 1))) >> 12) + wy;
                centerX3 = ((shape[d + 2][0] * cs - shape[d + 2][1] * sn + (1 << (12 - 1))) >> 12) + wx;
                centerY3 = ((shape[d + 2][0] * sn + shape[d + 2][1] * cs + (1 << (12 - 1))) >> 12) + wy;
                MainCanvas.drawOnInstance(g, centerX1, centerY1, centerX2, centerY2, centerX3, centerY3);
            }
        } else {
            int camAngle = MainCanvas.viewAngle;
            // Converts viewAngle, at 256 per full turn, to degrees, so 64 gives 90; the arcs start
            // at 180 - degrees and follow the view angle.
            int degrees = camAngle * 360 >> 8;
            // The dark outer half disc is overdrawn by a pink inner one of radius 20 that spans 20
            // degrees more (10 per side), leaving a 5 pixel dark rim along the curve.
            g.fillArc(centerX7 - outerRadius, centerY7 - outerRadius, outerRadius * 2, outerRadius * 2, 180 - degrees, 180);
            g.setColor(0xe51a5a);
            int a2 = 20;
            g.fillArc(centerX7 - innerRadius, centerY7 - innerRadius, innerRadius * 2, innerRadius * 2, 180 - degrees - a2 / 2, 180 + a2);
        }
    }

}

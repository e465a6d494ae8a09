/*
 * Moves a platform, in 12-bit fixed point, that picks up a lone character landing on its top,
 * holds it, raises it in two stages, flings it upward and then sinks back to rest. update
 * classifies each character against the platform through setMode, detects a landing and steps a
 * phase machine (0 rest, 4 wait, 1 rise, 2 pause, 5 fast rise, 3 sink) that keeps a held character
 * standing on top. draw renders the body, two wheels, two icon sprites and a fixed triangle
 * figure, rotated by the view angle. The static cars vector and stage are shared by every Train
 * and must be set before update runs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Train
{
    private static Vector cars;
    public int x;
    public int y;
    /**
     * x, y and baseY are pixel << 12; baseY is the ground line and y the platform top, which rests
     * 204800 (50 pixels) above it.
     */
    public int baseY;
    /**
     * 0 resting, 4 waiting with a held character, 1 rising, 2 paused, 5 fast rise and launch, 3
     * sinking.
     */
    public int phase = 0;
    /**
     * Pixel distance from the platform top to baseY, recomputed by each draw.
     */
    public int height;
    public int timer;
    /**
     * True while a character is held in state 6; when false, update forces phase 3 on every call.
     */
    public boolean busy = false;
    public int wheelRadius = 15;
    private int[][] points;
    /**
     * Eighteen triangles as triplets of offsets from an anchor 94 pixels below the top; draw fills
     * the first two in one colour and the rest in another.
     */
    private final static int[][] outline = new int[][]
    {
        { -36, -67 }, { -6, -90 }, { -1, -52 },
        { -4, -60 }, { 16, -87 }, { 40, -62 },
        { 8, -22 }, { -7, -22 }, { 3, -27 },
        { 3, -27 }, { -7, -22 }, { -2, -27 },
        { 6, -12 }, { 8, -22 }, { 12, -13 },
        { 8, 23 }, { -7, 23 }, { 3, 28 },
        { 3, 28 }, { -7, 23 }, { -2, 28 },
        { 6, 13 }, { 8, 23 }, { 12, 14 },
        { -5, 13 }, { -7, 23 }, { -11, 14 },
        { -5, -12 }, { -7, -22 }, { -11, -13 },
        { -4, -13 }, { -11, -13 }, { -11, 14 },
        { 5, -13 }, { 12, -13 }, { 12, 14 },
        { 12, 14 }, { 5, 14 }, { 8, -13 },
        { -11, 14 }, { -4, 14 }, { -7, -13 },
        { -7, 23 }, { 8, 23 }, { 8, -22 },
        { 8, -22 }, { -7, -22 }, { -7, 23 },
        { 12, -13 }, { 14, 3 }, { 12, 14 },
        { -11, -13 }, { -13, 3 }, { -11, 14 },
    };
    /**
     * Supplies playerX for the distance check in update.
     */
    public static MainCanvas stage;
    
    public void reset()
    {
    }
    
    public static void setStage(MainCanvas s)
    {
        stage = s;
    }
    
    public Train(int gridX, int gridY)
    {
        x = gridX << 12;
        baseY = gridY << 12;
        // Starts at rest height, 50 pixels above the base.
        y = baseY - 204800;
        wheelRadius = wheelRadius * 100 / 100;
    }
    
    public static void setCars(Vector c)
    {
        cars = c;
    }
    
    public void update(int dt, int passIdx)
    {
        Character car = null;
        
        // A train more than a screen width from stage.playerX is skipped entirely, with its phase
        // and y frozen.
        if (FixedMath.abs((x >> 12) - stage.playerX) > Viewport.screenWidth)
        {
            return;
        }
        
        // With several characters car ends as the last one; with none it stays null and only the
        // phase machine runs.
        if (cars.size() > 0)
        {
            car = (Character)cars.elementAt(0);
        }
        
        // Any count other than one puts every character in mode 3, so landing and holding need
        // exactly one character.
        if (cars.size() != 1)
        {
            for (int p = 0; p < cars.size(); ++p)
            {
                car = (Character)cars.elementAt(p);
                car.setMode(3, x);
            }
        }
        else
        {
            // Within 204800 (50 pixels) horizontally, a character whose bottom posY+size is at or
            // above the top gets mode 0, otherwise mode 2; farther away it gets mode 3.
            if (FixedMath.abs(x - car.posX) < 204800)
            {
                // A launching character that is still held is released and the platform starts
                // sinking.
                if (car.launching && car.getState() == 6)
                {
                    car.setState(0);
                    phase = 3;
                }
                
                if (car.posY + car.size <= y)
                {
                    car.setMode(0, x);
                }
                else
                {
                    car.setMode(2, x);
                }
            }
            else
            {
                car.setMode(3, x);
            }
            
            // Previous mode 0, current mode 2 and a downward velY mean the car crossed the top
            // this frame. It is then held in state 6, tied to passIdx through setCarrierIndex, and the
            // wait phase starts.
            if (car.getPrevMode() == 0 && car.getMode() == 2 && car.velY > 0 && car.getState() != 9)
            {
                car.setState(6);
                car.setMode(1, x);
                car.setCarrierIndex(passIdx);
                phase = 4;
                timer = 0;
            }
            
            if (car.getState() == 6)
            {
                car.onSurface = true;
                car.facingFlag = false;
                busy = true;
            }
        }
        
        // Only the train whose passIdx matches the car's carrierIndex runs its phases.
        if (car == null || car.getCarrierIndex() == passIdx)
        {
            // At rest this means each call runs phase 3, which clamps y and sets phase 0 until the
            // next call.
            if (!busy)
            {
                phase = 3;
            }
            
            if (phase == 0)
            {
                if (cars.size() == 1)
                {
                    // Holding: the character stands on the top (posY = y - size), downward velY is
                    // cut to 0, posX closes half the gap to x each call (40960 apart becomes
                    // 20480), velX is 0, and heading loses a fifth by integer division, so a
                    // heading of 4 or less in size stops shrinking.
                    Character ch = (Character)cars.elementAt(0);
                    
                    if (ch.getState() == 6)
                    {
                        ch.posY = y - ch.size;
                        
                        if (ch.velY > 0)
                        {
                            ch.velY = 0;
                        }
                        
                        ch.posX += x - ch.posX >> 1;
                        ch.velX = 0;
                        
                        if (ch.heading != 0)
                        {
                            ch.heading -= ch.heading / 5;
                        }
                    }
                }
            }
            else if (phase == 1)
            {
                // Rises (5*dt << 12)/100 per call; dt 20 gives 4096, one pixel.
                y -= (5 * dt << 12) / 100;
                
                // Unlike phases 0 and 2, this loop holds every character in state 6, not only a
                // lone one.
                for (int p = 0; p < cars.size(); ++p)
                {
                    Character ch = (Character)cars.elementAt(p);
                    
                    if (ch.getState() == 6)
                    {
                        ch.posY = y - ch.size;
                        
                        if (ch.velY > 0)
                        {
                            ch.velY = 0;
                        }
                        
                        ch.posX += x - ch.posX >> 1;
                        ch.velX = 0;
                        
                        if (ch.heading != 0)
                        {
                            ch.heading -= ch.heading / 5;
                        }
                    }
                }
                
                // Stops 409600 (100 pixels) above the base and starts a fresh pause timer.
                if (y <= baseY - 409600)
                {
                    phase = 2;
                    timer = 0;
                }
            }
            else if (phase == 5)
            {
                // The step is 6451200/dt, so it shrinks as dt grows: dt 50 rises 129024 (31.5
                // pixels) per call; dt must be non-zero here.
                y -= 6451200 / dt;
                
                if (cars.size() == 1)
                {
                    Character ch = (Character)cars.elementAt(0);
                    ch.setView(ch.posX, ch.posY);
                    
                    // At 819200 (200 pixels) above the base the held character is launched.
                    if (y <= baseY - 819200)
                    {
                        if (ch.getState() == 6)
                        {
                            ch.posY = y - ch.size;
                            ch.posX += x - ch.posX >> 1;
                            ch.setView(ch.posX, ch.posY);
                            
                            if (ch.velY > 0)
                            {
                                ch.velY = 0;
                            }
                            
                            // Launch speed depends on dt: dt 35 gives -15000, dt 50 gives -15000 +
                            // 525 = -14475.
                            ch.velY = -15000 + (dt - 35) * 35;
                            ch.setState(0);
                            ch.flagged = false;
                            ch.onSurface = false;
                            
                            if (ch.heading != 0)
                            {
                                ch.heading -= ch.heading / 5;
                            }
                        }
                        
                        // Phase 3 follows even when no character was held.
                        phase = 3;
                    }
                    else if (ch.getState() == 6)
                    {
                        ch.posY = y - ch.size;
                        
                        if (ch.velY > 0)
                        {
                            ch.velY = 0;
                        }
                        
                        ch.posX += x - ch.posX >> 1;
                        ch.velX = 0;
                    }
                }
            }
            else if (phase == 4)
            {
                // The timer was zeroed at landing; after more than 1500 ms the rise starts, but
                // only while a lone character is still held.
                timer += dt;
                
                if (timer > 1500)
                {
                    if (cars.size() == 1 && ((Character)cars.elementAt(0)).getState() == 6)
                    {
                        phase = 1;
                    }
                }
                
                for (int p = 0; p < cars.size(); ++p)
                {
                    Character ch = (Character)cars.elementAt(p);
                    
                    if (ch.getState() == 6)
                    {
                        ch.posY = y - ch.size;
                        
                        if (ch.velY > 0)
                        {
                            ch.velY = 0;
                        }
                        
                        ch.posX += x - ch.posX >> 1;
                        ch.velX = 0;
                        
                        if (ch.heading != 0)
                        {
                            ch.heading -= ch.heading / 5;
                        }
                    }
                }
            }
            else if (phase == 2)
            {
                timer += dt;
                
                // After more than 2000 ms of pause the fast rise begins.
                if (timer > 2000)
                {
                    phase = 5;
                }
                
                if (cars.size() == 1)
                {
                    Character ch = (Character)cars.elementAt(0);
                    
                    if (ch.getState() == 6)
                    {
                        ch.posY = y - ch.size;
                        
                        if (ch.velY > 0)
                        {
                            ch.velY = 0;
                        }
                        
                        ch.posX += x - ch.posX >> 1;
                        ch.velX = 0;
                        
                        if (ch.heading != 0)
                        {
                            ch.heading -= ch.heading / 5;
                        }
                    }
                }
            }
            else if (phase == 3)
            {
                busy = false;
                // Sinks five times faster than phase 1 rises: dt 20 gives 20480, five pixels.
                y += (25 * dt << 12) / 100;
                
                // Clamping keeps the top from going below rest height.
                if (y >= baseY - 204800)
                {
                    y = baseY - 204800;
                    phase = 0;
                }
            }
            
            if (cars.size() == 1)
            {
                Character ch = (Character)cars.elementAt(0);
                
                // A lone character in state 9 aborts any active phase and sends the platform back
                // down.
                if (ch.getState() == 9 && phase != 0)
                {
                    phase = 3;
                }
            }
        }
    }
    
    public void draw(Graphics g, int camX, int camY, int camAngle)
    {
        // At rest baseY - y is 204800, so height is 50.
        height = baseY - y >> 12;
        // Rotation comes from MainCanvas.viewAngle and turns about the camera point, which lands at
        // the viewport centre.
        int sinA = FixedMath.sin(MainCanvas.viewAngle);
        int cosA = FixedMath.cos(MainCanvas.viewAngle);
        int lx = (x >> 12) - camX;
        int ly = (y >> 12) - camY;
        // Body quad: 100 wide, from 15 below the top down to the base at ly + height; the fifth
        // and sixth points are icon anchors 21 either side, 35 below the top.
        int x1 = lx - 50;
        int y1 = ly + 15;
        int x2 = lx + 50;
        int y2 = ly + 15;
        int x3 = lx - 50;
        int y3 = ly + height;
        int x4 = lx + 50;
        int y4 = ly + height;
        int rx1 = x1 * cosA - y1 * sinA >> 12;
        int ry1 = x1 * sinA + y1 * cosA >> 12;
        int rx2 = x2 * cosA - y2 * sinA >> 12;
        int ry2 = x2 * sinA + y2 * cosA >> 12;
        int rx3 = x3 * cosA - y3 * sinA >> 12;
        int ry3 = x3 * sinA + y3 * cosA >> 12;
        int rx4 = x4 * cosA - y4 * sinA >> 12;
        int ry4 = x4 * sinA + y4 * cosA >> 12;
        int rx5 = (lx - 21) * cosA - (ly + 35) * sinA >> 12;
        int ry5 = (lx - 21) * sinA + (ly + 35) * cosA >> 12;
        int rx6 = (lx + 21) * cosA - (ly + 35) * sinA >> 12;
        int ry6 = (lx + 21) * sinA + (ly + 35) * cosA >> 12;
        rx1 += Viewport.centerX;
        ry1 += Viewport.centerY;
        rx2 += Viewport.centerX;
        ry2 += Viewport.centerY;
        rx3 += Viewport.centerX;
        ry3 += Viewport.centerY;
        rx4 += Viewport.centerX;
        ry4 += Viewport.centerY;
        rx5 += Viewport.centerX;
        ry5 += Viewport.centerY;
        rx6 += Viewport.centerX;
        ry6 += Viewport.centerY;
        int p1x = rx1;
        int p1y = ry1;
        int p2x = rx2;
        int p2y = ry2;
        int p3x = rx3;
        int p3y = ry3;
        int p4x = rx4;
        int p4y = ry4;
        int p5x = rx5;
        int p5y = ry5;
        int p6x = rx6;
        int p6y = ry6;
        int cx = Viewport.centerX;
        int cy = Viewport.centerY;
        // Top strip: 70 wide, from the top to 15 below; its lower corners p9 and p10 also serve as
        // wheel centres.
        x1 = lx - 35;
        y1 = ly;
        x2 = lx + 35;
        y2 = ly;
        x3 = lx + 35;
        y3 = ly + 15;
        x4 = lx - 35;
        y4 = ly + 15;
        rx1 = x1 * cosA - y1 * sinA >> 12;
        ry1 = x1 * sinA + y1 * cosA >> 12;
        rx2 = x2 * cosA - y2 * sinA >> 12;
        ry2 = x2 * sinA + y2 * cosA >> 12;
        rx3 = x3 * cosA - y3 * sinA >> 12;
        ry3 = x3 * sinA + y3 * cosA >> 12;
        rx4 = x4 * cosA - y4 * sinA >> 12;
        ry4 = x4 * sinA + y4 * cosA >> 12;
        rx1 += Viewport.centerX;
        ry1 += Viewport.centerY;
        rx2 += Viewport.centerX;
        ry2 += Viewport.centerY;
        rx3 += Viewport.centerX;
        ry3 += Viewport.centerY;
        rx4 += Viewport.centerX;
        ry4 += Viewport.centerY;
        int p7x = rx1;
        int p7y = ry1;
        int p8x = rx2;
        int p8y = ry2;
        int p9x = rx3;
        int p9y = ry3;
        int p10x = rx4;
        int p10y = ry4;
        g.setColor(11184640);
        // The body is filled as p1-p2-p4 and p1-p3-p4; the next two join the strip's upper corners
        // to the body's lower corners.
        MainCanvas.drawOnInstance(g, p1x, p1y, p2x, p2y, p4x, p4y);
        MainCanvas.drawOnInstance(g, p1x, p1y, p3x, p3y, p4x, p4y);
        MainCanvas.drawOnInstance(g, p7x, p7y, p8x, p8y, p4x, p4y);
        MainCanvas.drawOnInstance(g, p7x, p7y, p3x, p3y, p4x, p4y);
        // An arc from 0 through 360 fills each wheel as a disc of radius wheelRadius around p9 and
        // p10.
        g.fillArc(p9x - wheelRadius, p9y - wheelRadius, wheelRadius << 1, wheelRadius << 1, 0, 360);
        g.fillArc(p10x - wheelRadius, p10y - wheelRadius, wheelRadius << 1, wheelRadius << 1, 0, 360);
        MainCanvas.iconSprites[4].draw(g, p5x, p5y, 0);
        MainCanvas.iconSprites[4].draw(g, p6x, p6y, 0);
        // Sprite 5 is drawn after sprite 4 at the same points, so it lies on top.
        MainCanvas.iconSprites[5].draw(g, p5x, p5y, 0);
        MainCanvas.iconSprites[5].draw(g, p6x, p6y, 0);
        int tx = lx;
        // The triangle figure hangs from an anchor 94 pixels below the top, rotated with the view;
        // this local baseY shadows the field.
        int ty = ly + 94;
        int rtx = tx * cosA - ty * sinA >> 12;
        int rty = tx * sinA + ty * cosA >> 12;
        int baseX = rtx + Viewport.centerX;
        int baseY = rty + Viewport.centerY;
        points = outline;
        g.setColor(11184640);
        
        for (int p = 0; p < points.length; p += 3)
        {
            // From the third triangle on, the second colour is used.
            if (p == 6)
            {
                g.setColor(6684672);
            }
            
            // Adding 2048 before >> 12 rounds to nearest instead of flooring; 6144 gives 2 rather
            // than 1.
            x1 = points[p][0] * cosA - points[p][1] * sinA + 2048 >> 12;
            y1 = points[p][0] * sinA + points[p][1] * cosA + 2048 >> 12;
            x2 = points[p + 1][0] * cosA - points[p + 1][1] * sinA + 2048 >> 12;
            y2 = points[p + 1][0] * sinA + points[p + 1][1] * cosA + 2048 >> 12;
            x3 = points[p + 2][0] * cosA - points[p + 2][1] * sinA + 2048 >> 12;
            y3 = points[p + 2][0] * sinA + points[p + 2][1] * cosA + 2048 >> 12;
            MainCanvas.drawOnInstance(g, baseX + x1, baseY + y1, baseX + x2, baseY + y2, baseX + x3, baseY + y3);
        }
    }
}

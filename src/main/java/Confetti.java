/*
 * Runs a short burst of 20 sprite particles thrown upward from a jittered origin and pulled down
 * by constant gravity. start seeds every particle and loads the shared sprite table if needed,
 * advance moves them and reports when the lifetime has passed, and draw renders them; start must
 * run before either. The sprite table is static and shared by all instances until unloadSprites
 * clears it.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Confetti
{
    public BaseCanvas host;
    /**
     * Twenty records of six ints: x and y offsets from the origin and x and y speeds, in 12-bit
     * fixed point since draw shifts positions right by 12, then a base sprite index 0 to 3 and a
     * frame offset that is a multiple of 5.
     */
    private int[] particles;
    private int lifetime = 1500;
    private int elapsed;
    private Random random;
    public static Sprite[] sprites;
    public int originX = 0;
    public int originY = 0;
    public int kind = 0;
    
    public Confetti(BaseCanvas host)
    {
        this.host = host;
    }
    
    public static void loadSprites(BaseCanvas host)
    {
        if (sprites == null)
        {
            sprites = ResourcePack.loadSprites(2056);
        }
    }
    
    public static void unloadSprites()
    {
        FixedMath.nullAll(sprites);
        sprites = null;
    }
    
    public void start(int duration, int originX, int originY, int width, int height)
    {
        this.lifetime = duration;
        this.elapsed = 0;
        this.random = new Random();
        this.random.setSeed(System.currentTimeMillis());
        this.particles = new int[120];
        this.kind = FixedMath.abs(this.random.nextInt()) % 5;
        // Java's % keeps the dividend's sign, so the jitter lies strictly between -width/2 and
        // width/2; width or height below 2 makes the divisor zero.
        this.originX = (originX + this.random.nextInt() % (width / 2));
        this.originY = (originY + this.random.nextInt() % (height / 2));
        
        for (int i = 0; i < 20; ++i)
        {
            this.particles[i * 6 + 2] = this.random.nextInt() % 81920 * 3;
            // The negated absolute value makes every vertical speed zero or negative, so each
            // particle starts upward.
            this.particles[i * 6 + 3] = -FixedMath.abs(this.random.nextInt() % 81920) * 3;
            
            if (this.kind == 4)
            {
                this.particles[i * 6 + 4] = FixedMath.abs(this.random.nextInt()) % 4;
            }
            else
            {
                this.particles[i * 6 + 4] = this.kind;
            }
        }
        
        if (sprites == null)
        {
            loadSprites(this.host);
        }
    }
    
    public boolean advance(int dt)
    {
        this.elapsed += dt;
        
        for (int i = 0; i < 20; ++i)
        {
            this.particles[i * 6 + 0] += this.particles[i * 6 + 2] * dt / 1000;
            this.particles[i * 6 + 1] += this.particles[i * 6 + 3] * dt / 1000;
            // Gravity adds 245760*dt/1000 to the vertical speed; dt 20 adds 4915.
            this.particles[i * 6 + 3] += 245760 * dt / 1000;
            // The frame offset grows as the particle moves away: |x|+|y| of 204800 gives
            // 204800*4/819200 = 1, times 5 = 5, so draw uses sprite base + 5.
            this.particles[i * 6 + 5] = (FixedMath.abs(this.particles[i * 6 + 0]) + FixedMath.abs(this.particles[i * 6 + 1])) * 4 / 819200 * 5;
        }
        
        // Particles keep moving after this; the result only reports that the lifetime has passed.
        if (this.elapsed > this.lifetime)
        {
            return true;
        }
        
        return false;
    }
    
    public void draw(Graphics g)
    {
        for (int i = 0; i < 20; ++i)
        {
            sprites[this.particles[i * 6 + 4] + this.particles[i * 6 + 5]].draw(g, this.originX + (this.particles[i * 6 + 0] >> 12), this.originY + (this.particles[i * 6 + 1] >> 12), 0);
        }
    }
}

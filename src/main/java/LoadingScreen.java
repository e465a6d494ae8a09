/*
 * Plays a timed intro sequence made of several stages, each of which animates and draws a range of
 * animation ids. load chooses the stage layout for the level, registers each animation id with the
 * world, and sets a duration for each stage. update advances the stage once its time has passed,
 * steps the timers of that stage's animations and adds the world's shift to each animation's
 * position pair. paint fills the screen or draws the background for the stage and then draws every
 * frame of the stage at its position. The sequence ends after the last stage or as soon as fire is
 * held; load must run before update or paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LoadingScreen {
    private MainCanvas world;
    public int level;
    /**
     * Duration of each stage in milliseconds; a stage ends once elapsed exceeds it.
     */
    private int[] stageThresholds;
    /**
     * Accumulated x/y offsets, one pair for each animation id across all stages.
     */
    private int[] positions;
    /**
     * Inclusive first and last animation id for each stage.
     */
    private int[][] stageRanges;
    /**
     * Index in positions of each stage's first pair, equal to twice the number of animations in
     * earlier stages.
     */
    private int[] stageOffsets;
    private Sprite[] frames1;
    private Sprite[] frames2;
    public Sprite[] currentFrames;
    private Image background;
    private boolean finished = false;
    private int elapsed;
    private int stage;

    public LoadingScreen(MainCanvas world) {
        this.world = world;
    }

    /**
     * Drops the background and frames, so load must run again before the next paint.
     */
    public void release() {
        background = null;
        FixedMath.nullAll(frames2);
        FixedMath.nullAll(frames1);
    }

    public void load(int level) {
        this.level = level;
        // frames1 is drawn in stages 0 and 2, and frames2 in stages 1 and 3.
        this.frames1 = ResourcePack
                .loadSprites(3074);
        this.frames2 = ResourcePack
                .loadSprites(3075);
        this.background = ResourcePack.getImage(
                12289);

        ((BaseCanvas) this.world).loadAnimations(0xC00);
        ((BaseCanvas) this.world).loadAnimations(3073);

        // Level 0 runs four stages; any other level runs two.
        if (level == 0) {
            this.stageThresholds = new int[4];
            // 50 ints hold 25 pairs, one for each of the 3 + 6 + 10 + 6 animations in the four
            // ranges.
            this.positions = new int[50];

            this.stageRanges = new int[][] {new int[] {49, 51}, new int[] {52, 57}, new int[] {58, 67}, new int[] {68, 73}};
            // Offsets trace as 0, 0 + 3*2 = 6, 6 + 6*2 = 18 and 18 + 10*2 = 38.
            this.stageOffsets = new int[] {0, 6, 18, 38};

            ((BaseCanvas) this.world).startTransition(49, 3072, 0);
            ((BaseCanvas) this.world).startTransition(50, 3072, 1);
            ((BaseCanvas) this.world).startTransition(51, 3072, 2);

            ((BaseCanvas) this.world).startTransition(52, 3073, 0);
            ((BaseCanvas) this.world).startTransition(53, 3073, 1);
            ((BaseCanvas) this.world).startTransition(54, 3073, 2);
            ((BaseCanvas) this.world).startTransition(55, 3073, 3);
            ((BaseCanvas) this.world).startTransition(56, 3073, 4);
            ((BaseCanvas) this.world).startTransition(57, 3073, 5);

            ((BaseCanvas) this.world).startTransition(58, 3072, 3);
            ((BaseCanvas) this.world).startTransition(59, 3072, 4);
            ((BaseCanvas) this.world).startTransition(60, 3072, 5);
            ((BaseCanvas) this.world).startTransition(61, 3072, 6);
            ((BaseCanvas) this.world).startTransition(62, 3072, 7);
            ((BaseCanvas) this.world).startTransition(63, 3072, 8);
            ((BaseCanvas) this.world).startTransition(64, 3072, 9);
            ((BaseCanvas) this.world).startTransition(65, 3072, 10);
            ((BaseCanvas) this.world).startTransition(66, 3072, 11);
            ((BaseCanvas) this.world).startTransition(67, 3072, 12);

            ((BaseCanvas) this.world).startTransition(68, 3073, 6);
            ((BaseCanvas) this.world).startTransition(73, 3073, 7);
            ((BaseCanvas) this.world).startTransition(69, 3073, 8);
            ((BaseCanvas) this.world).startTransition(70, 3073, 9);
            ((BaseCanvas) this.world).startTransition(71, 3073, 10);
            ((BaseCanvas) this.world).startTransition(72, 3073, 11);

            // Each threshold is the largest of the values passed to Math.max; stage 0 ends up at
            // 5900.
            this.stageThresholds[0] = Integer.MIN_VALUE;

            this.stageThresholds[0] = Math.max(this.stageThresholds[0], 3100 + 2200);
            this.stageThresholds[0] = Math.max(this.stageThresholds[0], 5200 + 700);
            this.stageThresholds[0] = Math.max(this.stageThresholds[0], 4000 + 1400);

            // Stage 1 ends up at 11051.
            this.stageThresholds[1] = Integer.MIN_VALUE;

            this.stageThresholds[1] = Math.max(this.stageThresholds[1], 2000 + 2001);
            this.stageThresholds[1] = Math.max(this.stageThresholds[1], 11051);
            this.stageThresholds[1] = Math.max(this.stageThresholds[1], 11051);
            this.stageThresholds[1] = Math.max(this.stageThresholds[1], 11051);
            this.stageThresholds[1] = Math.max(this.stageThresholds[1], 11051);
            this.stageThresholds[1] = Math.max(this.stageThresholds[1], 2000 + 2001);

            // Stage 2 ends up at 12375, from 2000 + 10375.
            this.stageThresholds[2] = Integer.MIN_VALUE;

            this.stageThresholds[2] = Math.max(this.stageThresholds[2], 12275);
            this.stageThresholds[2] = Math.max(this.stageThresholds[2], 12275);
            this.stageThresholds[2] = Math.max(this.stageThresholds[2], 12075);
            this.stageThresholds[2] = Math.max(this.stageThresholds[2], 12275);
            this.stageThresholds[2] = Math.max(this.stageThresholds[2], 3200 + 1700);
            this.stageThresholds[2] = Math.max(this.stageThresholds[2], 3200 + 1500);
            this.stageThresholds[2] = Math.max(this.stageThresholds[2], 2400 + 1725);
            this.stageThresholds[2] = Math.max(this.stageThresholds[2], 2000);
            this.stageThresholds[2] = Math.max(this.stageThresholds[2], 2000 + 10375);

            // Stage 3 ends up at 13295, from 8000 + 5295.
            this.stageThresholds[3] = Integer.MIN_VALUE;

            this.stageThresholds[3] = Math.max(this.stageThresholds[3], 1000);
            this.stageThresholds[3] = Math.max(this.stageThresholds[3], 8000 + 5205);
            this.stageThresholds[3] = Math.max(this.stageThresholds[3], 8000 + 5295);
            this.stageThresholds[3] = Math.max(this.stageThresholds[3], 8000 + 5245);
            this.stageThresholds[3] = Math.max(this.stageThresholds[3], 8000 + 5270);
            this.stageThresholds[3] = Math.max(this.stageThresholds[3], 5050);

            // Resetting the progress here lets a later load replay the sequence from the start.
            this.finished = false;
            this.elapsed = 0;
            this.stage = 0;
        } else {

            this.stageThresholds = new int[2];

            // 28 ints hold 14 pairs for the 8 + 6 animations; offset 16 is 8 pairs.
            this.positions = new int[28];

            this.stageRanges = new int[][] {new int[] {74, 81}, new int[] {82, 87}};
            this.stageOffsets = new int[] {0, 16};

            ((BaseCanvas) this.world).startTransition(74, 3072, 13);
            ((BaseCanvas) this.world).startTransition(75, 3072, 14);
            ((BaseCanvas) this.world).startTransition(76, 3072, 15);
            ((BaseCanvas) this.world).startTransition(77, 3072, 16);
            ((BaseCanvas) this.world).startTransition(78, 3072, 17);
            ((BaseCanvas) this.world).startTransition(79, 3072, 18);
            ((BaseCanvas) this.world).startTransition(80, 3072, 19);
            ((BaseCanvas) this.world).startTransition(81, 3072, 20);

            ((BaseCanvas) this.world).startTransition(82, 3073, 12);
            ((BaseCanvas) this.world).startTransition(83, 3073, 17);
            ((BaseCanvas) this.world).startTransition(84, 3073, 13);
            ((BaseCanvas) this.world).startTransition(85, 3073, 14);
            ((BaseCanvas) this.world).startTransition(86, 3073, 15);
            ((BaseCanvas) this.world).startTransition(87, 3073, 16);

            // Stage 0 ends up at 6000.
            this.stageThresholds[0] = Integer.MIN_VALUE;
            this.stageThresholds[0] = Math.max(this.stageThresholds[0], 6000);
            this.stageThresholds[0] = Math.max(this.stageThresholds[0], 2000);
            this.stageThresholds[0] = Math.max(this.stageThresholds[0], 5800);
            this.stageThresholds[0] = Math.max(this.stageThresholds[0], 2800);
            this.stageThresholds[0] = Math.max(this.stageThresholds[0], 2500);
            this.stageThresholds[0] = Math.max(this.stageThresholds[0], 2100);
            this.stageThresholds[0] = Math.max(this.stageThresholds[0], 2630);
            this.stageThresholds[0] = Math.max(this.stageThresholds[0], 4900);

            // Stage 1 ends up at 4900.
            this.stageThresholds[1] = Integer.MIN_VALUE;
            this.stageThresholds[1] = Math.max(this.stageThresholds[1], 4900);
            this.stageThresholds[1] = Math.max(this.stageThresholds[1], 4900);
            this.stageThresholds[1] = Math.max(this.stageThresholds[1], 4900);
            this.stageThresholds[1] = Math.max(this.stageThresholds[1], 4900);
            this.stageThresholds[1] = Math.max(this.stageThresholds[1], 4900);
            this.stageThresholds[1] = Math.max(this.stageThresholds[1], 4900);

            this.finished = false;
            this.elapsed = 0;
            this.stage = 0;
        }
    }

    public void update(int timeElapsed) {
        // The check comes before elapsed is increased, so a stage change shows on the update after
        // the threshold is passed, and any overshoot is discarded.
        if (this.elapsed > this.stageThresholds[this.stage]) {
            this.stage++;
            this.elapsed = 0;
        }
        // Finishing is tested before the stage arrays are indexed, so stage never reads past the
        // last range.
        if (level == 0) {
            if (this.stage == 4) {
                this.finished = true;
                return;
            }
        } else if (this.stage == 2) {
            this.finished = true;
            return;
        }
        int i = this.stageRanges[this.stage][0];
        int j = this.stageOffsets[this.stage];
        // Runs once for each animation id in the stage's inclusive range, keeping i and j in step.
        while (i <= this.stageRanges[this.stage][1]) {
            ((BaseCanvas) this.world).updateTimer(i, timeElapsed);
            // each animation owns an x/y pair in positions
            this.positions[j++] += ((BaseCanvas) this.world).shiftX;
            // The world's shift values are read right after that animation's updateTimer call and
            // added to its pair.
            this.positions[j++] += ((BaseCanvas) this.world).shiftY;
            ++i;
        }
        this.elapsed += timeElapsed;
        // Holding fire ends the sequence after this update's animations have already been stepped.
        if (this.world.isFireHeld()) {
            this.finished = true;
        }
    }

    public void paint(Graphics g) {
        // Once finished, nothing is drawn, so stage is never used to index past the ranges here.
        if (this.finished) {
            return;
        }
        // Stages 0 and 2 fill the screen with one color; stages 1 and 3 draw the background image.
        if (this.stage == 0) {
            g.setColor(3493451);
            g.fillRect(0, 0, Viewport.screenWidth,
                    Viewport.screenHeight);
            this.currentFrames = this.frames1;
        } else if (this.stage == 1) {
            if ("s240Taller".equals("s40tall")) {
                g.setColor(15202303);
                g.fillRect(0, 0, Viewport.screenWidth,
                        Viewport.screenHeight);
            }

            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawImage(this.background, 0, 0, 20);
            // A second copy is placed to the right when the screen is wider than the image.
            if (Viewport.screenWidth > this.background.getWidth()) {
                g.drawImage(this.background, this.background.getWidth(),
                        0, 20);
            }
            this.currentFrames = this.frames2;
        } else if (this.stage == 2) {
            g.setColor(3493451);
            g.fillRect(0, 0, Viewport.screenWidth,
                    Viewport.screenHeight);
            this.currentFrames = this.frames1;
        } else if (this.stage == 3) {
            if ("s240Taller".equals("s40tall")) {
                g.setColor(15202303);
                g.fillRect(0, 0, Viewport.screenWidth,
                        Viewport.screenHeight);
            }

            g.drawImage(this.background, 0, 0, 20);
            if (Viewport.screenWidth > this.background.getWidth()) {
                g.drawImage(this.background, this.background.getWidth(),
                        0, 20);
            }
            this.currentFrames = this.frames2;
        }
        // Centers a 240-pixel-wide layout: a 320-pixel screen gives dX 40.
        int dX = (Viewport.screenWidth - 240) >>
                1;
        int dY = 0;
        if ("s240Taller".equals("s240Tall") ||
                "s240Taller".equals("s240UberTall")) {
            dY += Viewport.screenHeight - 320;
        }

        // Every stage aligns frames to the background's height from the bottom, so a 320-pixel
        // screen with a 300-pixel image adds 20 to each y.
        int i = this.stageRanges[this.stage][0];
        int j = this.stageOffsets[this.stage];
        while (i <= this.stageRanges[this.stage][1]) {
            ((BaseCanvas) this.world).drawSpriteFrame(g, this.currentFrames, i,
                    this.positions[j] + dX,
                    this.positions[j + 1] + Viewport.screenHeight -
                            this.background.getHeight() + dY, 0);
            // Moves to the next x/y pair in positions.
            j += 2;
            ++i;
        }
    }

    public boolean isDone() {
        return this.finished;
    }

}

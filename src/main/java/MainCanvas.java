/*
 * Drives the whole game as one state machine that update and paintScreen walk through in the same
 * order. With no level, the menu screen runs and its nextAction starts a level or exits. Once a
 * level starts, it loads one step per frame until loadStep reaches 24. An intro screen then plays
 * until done, and after that play advances the characters, interactions, triggers and cells each
 * frame unless the pause menu is open. The players Vector and the static fields are shared with
 * the level's object classes, which report back through the GameCallback methods that count items
 * and add score. endLevel writes the result and progress records and rebuilds the menu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game screen: it runs the menu screens (GameScreen), loads and plays levels (LevelLoader),
 * shows the in-game menu, keeps results and settings, and is the GameCallback of the level's
 * objects.
 */
public class MainCanvas extends BaseCanvas implements GameCallback, Listener
{
    /**
     * Set in the constructor, so getInstance returns null until a canvas exists and the newest
     * canvas after that.
     */
    private static MainCanvas instance;

    public static MainCanvas getInstance()
    {
        return instance;
    }

    /**
     * Fills with the Graphics' current colour and uses no canvas state.
     */
    public static void drawOnInstance(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
    {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public static final int version = LevelLoader.getVersion();

    // Record ids of the 20 level results; the one after the last holds the progress, 20 the sound.
    public static int[] scoreTable = {21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40};

    // Fonts and sprite sets
    public static Sprite[] buttonSprites, menuSprites, dialogSprites;
    /**
     * Loaded again by every startLevel; iconSprites[0] is the goal marker that paintLevel draws.
     */
    public static Sprite[] tokenSprites, arrowSprites, itemSprites, markerSprites, barSprites, extraSprites;
    public static Sprite[] iconSprites, creatureSprites, levelSprites;
    /**
     * Loaded once in the constructor; the first three uiSprites give the menu row metrics.
     */
    public Sprite[] panelSprites, uiSprites;
    // Menu row: left cap width, middle tile width, row height, right cap width.
    public static int leftCapWidth, middleTileWidth;
    /**
     * The pause layout subtracts rowHeight so that its last row ends above the bottom margin.
     */
    public int rowHeight, rightCapWidth;

    // Level state shared with the level's objects
    public static int viewAngle;
    /**
     * Counts down one per play frame, not per millisecond, and is zeroed at each level start.
     */
    public static int comboTimer;
    /**
     * addPoints only scores while this is true; beginPlay sets it, and so does any frame in which
     * the player's state is 0.
     */
    public static boolean allowPoints;
    public static boolean autoScroll;
    public static int autoScrollTime;
    /**
     * Play time in milliseconds, summed from each play frame's delta; it drives the clock and the
     * time bonus.
     */
    public static long totalTimeMs;
    /**
     * Cleared at level start; while true, a pointer press jumps and checkTriggers receives 1
     * instead of 0.
     */
    public static boolean touchEnabled;
    public static int lastDragY, lastDragDelta;
    public static int drawShiftY;
    public static int retries;
    /**
     * The player's x in whole pixels, refreshed at the end of every play frame.
     */
    public int playerX;

    // Menu state
    public int levelIndex;
    /**
     * Only gates playMusic, so switching it changes nothing until the next playMusic call.
     */
    public boolean musicOn;
    public boolean menuActive;
    /**
     * Stored as the second byte of the progress record; resetGame clears it.
     */
    public boolean skipBonus;
    public String timeText = "0:00:00";
    public int tintColor;

    private MIDlet midlet;
    /**
     * Null from beginPlay until endLevel rebuilds it, which is why touch checks it first.
     */
    GameScreen menu;
    /**
     * Non-null means paused: update skips play and handleKey routes keys here.
     */
    GameScreen pauseMenu;
    /**
     * Null means the menu is showing; otherwise loadStep below 24 means still loading.
     */
    LevelLoader level;
    private LoadingScreen intro;
    /**
     * One Vector shared by reference with the object classes; play and paintLevel treat element 0
     * as the player.
     */
    Vector players = new Vector();
    private TriangleRenderer renderer = new TriangleRenderer();
    /**
     * Index of the running level, used to pick its result record and the menu's selection
     * afterwards.
     */
    private int current;
    /**
     * Counts play frames only and is passed to updateSpriteLinks.
     */
    private int frameNo;
    private int paints;
    /**
     * Shared counter: it counts up towards 3000 ms on the Game Over screen and down through a
     * hint's 3000 ms in play; endLevel zeroes it.
     */
    private int timer;
    private boolean complete;
    private int collected, creatures, vehicles, score;
    /**
     * While set, leaving the level respawns the player at the hotspot's centre instead of ending
     * the level.
     */
    private Hotspot checkpoint;
    private TextPanel hint;
    private Confetti confetti;
    /**
     * Latched by Fire or a tap and consumed, then cleared, in the next play frame.
     */
    private boolean jump;
    private static final int JUMP = 3000;

    public MainCanvas(MIDlet midlet)
    {
        instance = this;
        this.midlet = midlet;
        setFullScreenMode(true);
        Viewport.setScreenSize(getWidth(), getHeight());
        FixedMath.loadSineTable();
        buttonSprites = ResourcePack.loadSprites(7171);
        menuSprites = ResourcePack.loadSprites(7172);
        dialogSprites = ResourcePack.loadSprites(7173);
        panelSprites = ResourcePack.loadSprites(8196);
        uiSprites = ResourcePack.loadSprites(8198);
        leftCapWidth = uiSprites[0].width;
        middleTileWidth = uiSprites[1].width;
        rowHeight = uiSprites[1].height;
        rightCapWidth = uiSprites[2].width;
        loadAnimations(8193);
        // Panel animations: 90 opens and 92 closes a panel, 91 is drawn while it is open.
        startTransition(91, 8193, 4);
        new SoundPlayer(this, 2);
        soundPlayer.setRect(0, 5120, -1, 0);
        soundPlayer.setRect(1, 5121, -1, 0);
        // The menu is built and put into state 10 only after the sprite sets it draws with are
        // loaded.
        openMenu();
        menu.changeState(10);
    }

    private void openMenu()
    {
        // Every load step runs in this one call, unlike a level, which spreads its 24 steps over
        // frames.
        menu = new GameScreen(this);
        for (int i = 0; i < menu.getLoadStepCount(); i++)
            menu.loadAssets(i);
    }

    public void update(int delta)
    {
        if (level == null)
        {
            menu.updateState(delta);
            // On the Game Over screen the main menu follows once more than 3000 ms have passed,
            // for example after 51 frames of 60 ms.
            if (menu.getState() == 5 && (timer += delta) > 3000)
                menu.changeState(2);
            // advance returns true once the burst is over, and the object is then dropped.
            if (confetti != null && confetti.advance(delta))
                confetti = null;
            if (menu.nextAction == 1)
                startLevel(menu.getCurrentLevel());
            else if (menu.nextAction == 3)
            {
                setState(3);
                midlet.notifyDestroyed();
            }
            // Resetting nextAction to -1 makes each menu action take effect once.
            if (menu != null)
                menu.nextAction = -1;
        }
        else if (level.loadStep < 24)
        {
            // The menu keeps animating its loading state while the level loads one step per frame.
            menu.updateState(delta);
            level.runLoadStep();
            if (level.loadStep == 24)
                beginPlay();
        }
        else if (intro != null)
        {
            intro.update(delta);
            if (intro.isDone())
            {
                intro.release();
                intro = null;
            }
        }
        else if (pauseMenu == null)
            play(delta);
        // Sound runs every frame, whatever branch was taken.
        soundPlayer.run();
    }

    /**
     * Loads level index over the next 24 frames behind the loading screen (state 1).
     */
    private void startLevel(int index)
    {
        current = index;
        // The list is emptied, then handed to each object class, so all of them see the same
        // characters.
        players.removeAllElements();
        Character.setRegistry(players);
        Chaser.setEntities(players);
        Chaser.setWorld(this);
        Gate.setUnits(players);
        Gate.setGame(this);
        Wall.setUnits(players);
        Train.setCars(players);
        Train.setStage(this);
        Spinner.setObjects(players);
        Indicator.setSharedList(players);
        Prop.setUnits(players);
        Confetti.loadSprites(this);
        tokenSprites = ResourcePack.loadSprites(2058);
        arrowSprites = ResourcePack.loadSprites(2059);
        itemSprites = ResourcePack.loadSprites(2060);
        markerSprites = ResourcePack.loadSprites(2061);
        barSprites = ResourcePack.loadSprites(2062);
        extraSprites = ResourcePack.loadSprites(2063);
        iconSprites = ResourcePack.loadSprites(2064);
        levelSprites = ResourcePack.loadSprites(2065);
        loadAnimations(2048);
        startTransition(7, 2048, 0);
        // Per-level counters and flags are reset before the loader is created.
        viewAngle = 0;
        comboTimer = 0;
        retries = 0;
        collected = creatures = vehicles = score = 0;
        complete = false;
        checkpoint = null;
        hint = null;
        touchEnabled = false;
        // Each level takes two entries of tileSizeTable, and the tile size is the first of them;
        // for level 7 that is entry 14, and 7 % 5 passes 2.
        level = new LevelLoader(this, LevelLoader.tileSizeTable[index * 2], players, index % 5);
        menu.changeState(1);
        setSoundTrack(-1, -1);
        soundPlayer.press(0);
    }

    private void beginPlay()
    {
        // In play the pointer is read raw over the whole screen above the soft-key bar.
        menu.setFullClip();
        menu.releaseResources();
        menu = null;
        // The player is a 10.0 fixed-point size character at the level's top-left bound.
        createObject(level.boundLeft, level.boundTop, 10 << 12);
        allowPoints = true;
        intro = new LoadingScreen(this);
        intro.load(current);
        setSoundTrack(-1, -1);
        showSprites(menuSprites, false);
        playMusic(1);
    }

    private void play(int delta)
    {
        totalTimeMs += delta;
        frameNo++;
        if (comboTimer > 0)
            comboTimer--;
        // Left and Right turn the world up to an eighth of a turn; released, it levels again.
        int turn = (keyState & 8) != 0 ? 32 : (keyState & 4) != 0 ? -32 : 0;
        viewAngle += viewAngle < turn ? 2 : viewAngle > turn ? -2 : 0;
        // The player is taken before the updates so that it can later be checked against what
        // element 0 has become.
        Character player = (Character)players.elementAt(0);
        level.updateVisibleArea(player.posX >> 12, player.posY >> 12);
        // Gravity points down the screen, so in the turned world it leans with viewAngle.
        for (int i = 0; i < players.size(); i++)
            ((Character)players.elementAt(i)).step(FixedMath.sin(viewAngle) * 35 >> 12, FixedMath.cos(viewAngle) * 35 >> 12, 10);
        level.updateSpriteLinks(frameNo);
        for (int i = 0; i < players.size(); i++)
            ((Character)players.elementAt(i)).update(viewAngle);
        // On the touch level a tap jumps, like Fire. The jump is applied after the players' update,
        // which would clear it, so that the gates and trains in tickCells see the player launching.
        if (touchEnabled && isPointerDown())
        {
            jump = true;
            // Pending pointer events are cleared once a tap has become a jump.
            clearEvents();
        }
        if (jump)
            player.launch(JUMP);
        jump = false;
        level.updateInteractions();
        level.checkTriggers(touchEnabled ? 1 : 0);
        level.tickCells(delta);
        if (player.getState() == 0)
            allowPoints = true;
        if (hint != null && (timer -= delta) < 0)
            hint = null;
        // Completion is checked before loss, so a frame that does both counts as a win.
        if (complete)
            endLevel(6);
        else if (players.size() == 0 || players.elementAt(0) != player || isLost(player))
        {
            if (checkpoint != null && players.contains(player))
            {
                // Setting lastX and lastY as well as posX and posY, and zeroing the velocity,
                // leaves no motion carried over from before the respawn.
                player.posX = player.lastX = (checkpoint.left + checkpoint.right) / 2;
                player.posY = player.lastY = (checkpoint.top + checkpoint.bottom) / 2;
                player.velX = player.velY = 0;
            }
            else
                endLevel(5);
        }
        playerX = player.posX >> 12;
    }

    private boolean isLost(Character player)
    {
        int x = (player.posX >> 12) - level.originX;
        int y = (player.posY >> 12) - level.originY;
        // Cells are 240 pixels wide, so with gridWidth 5 the player stays inside for x offsets 0
        // to 1199.
        return x < 0 || y < 0 || x >= level.gridWidth * 240 || y >= level.gridHeight * 240;
    }

    /**
     * Leaves the level for the menu in state: 6 (Level Complete) stores the result and the
     * progress first, 5 shows Game Over, 2 is the main menu.
     */
    private void endLevel(int state)
    {
        if (state == 6)
        {
            // The time is at least 1, and its bonus falls by one point per 100 ms: 42,500 ms gives
            // 1000 - 425 = 575, and 100 s or more gives 0.
            int ms = (int)Math.max(1, totalTimeMs);
            score += Math.max(0, 1000 - ms / 100);
            byte[] result = new byte[24];
            int[] values = {ms, collected, level.pendingCount, creatures, vehicles, score};
            // Each of the six ints is packed big-endian into four bytes, shifted by 24, 16, 8 and
            // 0 in turn.
            for (int i = 0; i < 24; i++)
                result[i] = (byte)(values[i / 4] >> (24 - i % 4 * 8));
            writeRecord(scoreTable[current], result);
            // Progress only grows and is capped at 19, the last level.
            if (current + 1 > levelIndex)
                levelIndex = Math.min(current + 1, 19);
            // The progress record is id 41, one past the last result record.
            writeRecord(scoreTable[19] + 1, new byte[] {(byte)levelIndex, (byte)(skipBonus ? 1 : 0)});
            confetti = new Confetti(this);
            confetti.start(1500, Viewport.centerX, Viewport.centerY, 100, 100);
        }
        level.release();
        level = null;
        pauseMenu = null;
        players.removeAllElements();
        openMenu();
        // The rebuilt menu is pointed at the level that was just played.
        menu.levelIndex = current;
        menu.changeState(state);
        timer = 0;
        setSoundTrack(-1, -1);
        playMusic(0);
    }

    public void paintScreen(Graphics g)
    {
        // While loading, the menu paints, so its loading state stays visible.
        if (level == null || level.loadStep < 24)
        {
            menu.paint(g);
            if (confetti != null)
                confetti.draw(g);
        }
        else if (intro != null)
            intro.paint(g);
        else
        {
            paintLevel(g);
            if (pauseMenu != null)
                pauseMenu.drawMenuItems(g);
        }
    }

    private void paintLevel(Graphics g)
    {
        Character player = (Character)players.elementAt(0);
        int camX = player.posX >> 12;
        int camY = player.posY >> 12;
        // Sprites and shapes skip a repeated stamp, so each paint takes a new one.
        int stamp = ++paints;
        // The layers are painted bottom to top: the fill, the renderer's collected scene, the
        // level's layers, the goal, the characters, then the HUD.
        g.setColor(level.backgroundColor);
        g.fillRect(0, 0, Viewport.screenWidth, Viewport.screenHeight);
        renderer.setAngle(viewAngle);
        renderer.setOffset(camX, camY);
        renderer.drawBackground(g);
        level.visitBaseSprites(renderer, camX, camY, viewAngle, stamp);
        level.visitTrees(renderer, camX, camY, viewAngle, stamp);
        level.visitOverlaySprites(renderer, camX, camY, viewAngle, stamp);
        renderer.drawScene(g);
        level.drawBackground(g, camX, camY, viewAngle, stamp);
        level.drawLayer1(g, camX, camY, viewAngle, stamp);
        level.drawObjects(g, camX, camY, viewAngle, stamp);
        level.drawShadows(g, camX, camY, viewAngle, stamp);
        level.drawForeground(g, camX, camY, viewAngle, stamp);
        level.drawTop(g, camX, camY, viewAngle, stamp);
        level.drawShapes(g, camX, camY, viewAngle, stamp);
        // The goal stands at the bottom centre of the level's goal rectangle.
        int gx = level.getStartX() - camX, gy = level.getStartY() - camY;
        // The goal's offset from the camera is rotated by viewAngle about the screen centre; at
        // angle 0 it is just gx + centerX, gy + centerY.
        iconSprites[0].draw(g, (gx * FixedMath.cos(viewAngle) - gy * FixedMath.sin(viewAngle) >> 12) + Viewport.centerX,
                (gx * FixedMath.sin(viewAngle) + gy * FixedMath.cos(viewAngle) >> 12) + Viewport.centerY, 0);
        player.setAngle(viewAngle);
        for (int i = 0; i < players.size(); i++)
        {
            Character c = (Character)players.elementAt(i);
            // Each character is positioned relative to the player, who stays at the screen centre.
            c.setView(player.posX, player.posY);
            c.paint(g);
        }
        setFonts(dialogSprites);
        drawString(g, collected + "/" + level.pendingCount, 4, 4, Graphics.LEFT | Graphics.TOP);
        drawString(g, formatTime((int)totalTimeMs), Viewport.screenWidth - 4, 4, Graphics.RIGHT | Graphics.TOP);
        if (hint != null)
            hint.paint(g);
    }

    public void handleKey(int mask)
    {
        // Where the left soft key reads Select (the menus and the in-game menu) it selects, like Fire.
        if (mask == 64 && labelText[0] != null && labelText[0].equals(getString(20)))
            mask = 16;
        // Keys are ignored while a level loads or its intro plays; in play, key 32 pauses and Fire
        // jumps.
        if (level == null)
            menu.handleKey(mask);
        else if (intro != null || level.loadStep < 24)
            return;
        else if (pauseMenu != null)
            pauseMenu.handleKey(mask);
        else if (mask == 32)
            pause();
        else if (mask == 16)
            jump = true;
    }

    /**
     * The in-game menu (group 4): resume and quit to the main menu.
     */
    private void pause()
    {
        // A two-entry model in group 4: item 14 resumes and item 15 quits, with labels from
        // strings 0 and 2.
        AnimationSequence model = new AnimationSequence();
        model.initLists();
        model.addEntry(getString(0), 4, 14, 0);
        model.addEntry(getString(2), 4, 15, 0);
        model.compile();
        pauseMenu = new GameScreen(this, model);
        pauseMenu.computeLayout(Viewport.centerX, 40, 0, Viewport.screenHeight - 40 - rowHeight);
        model.enterGroup(4);
        pauseMenu.setMenuClip();
        setSoundTrack(20, 19);
        showSprites(menuSprites, true);
        soundPlayer.press(0);
    }

    public void onEvent(int flags, int group, int item, int value)
    {
        // Only events with flag bit 1 set, and only in the pause group, are handled.
        if ((flags & 1) == 0 || group != 4)
            return;
        pauseMenu = null;
        setSoundTrack(-1, -1);
        showSprites(menuSprites, false);
        // Quitting returns to the main menu with no result stored; any other item resumes and
        // restarts the level music.
        if (item == 15)
            endLevel(2);
        else
            playMusic(1);
    }

    protected synchronized void hideNotify()
    {
        super.hideNotify();
        // Hiding the canvas during active play pauses the game; during loading, the intro or an
        // existing pause it does nothing.
        if (level != null && level.loadStep == 24 && intro == null && pauseMenu == null)
            pause();
    }

    public void touch(boolean drag)
    {
        // Pointer input only drives the menu; in play it is read through isPointerDown instead.
        if (menu == null)
            return;
        if (drag)
            menu.handleDrag();
        else
            menu.setDragOrigin(-1);
    }

    public TextPanel createTextBox(MainCanvas font, Sprite[] fontSprites, String text, int x, int y, int w, int h)
    {
        return new TextPanel(font, fontSprites, text, x, y, w, h, 1);
    }

    // Music: musicOn switches it, playMusic plays a track (0 menu, 1 level) while it is on.
    public void setMusicOn()
    {
        musicOn = true;
    }

    public void setMusicOff()
    {
        musicOn = false;
    }

    public void toggleMusic()
    {
        musicOn = !musicOn;
    }

    public void playMusic(int track)
    {
        if (musicOn)
            soundPlayer.moveTo(0, track);
    }

    public void toggleSound()
    {
        soundPlayer.setActive(!soundOn);
    }

    public void applyState(boolean store)
    {
        super.applyState(store);
        // After storing, the music of the current context restarts: 0 in the menu, 1 in a level.
        if (store)
            playMusic(level == null ? 0 : 1);
    }

    /**
     * After reset progress is confirmed: the menu is built again from the cleared records, Options
     * is entered from the main list again so that Back returns there, and the panel closes back to
     * Options, as its back key does.
     */
    public void resetGame()
    {
        levelIndex = 0;
        skipBonus = false;
        menu.buildMenu();
        menu.layoutMenu();
        menu.model.enterGroupAt(1, 1);
        menu.model.handleKey(16);
        menu.handleKey(32);
    }

    // m:ss:cc
    public String formatTime(int ms)
    {
        // 125,340 ms gives minutes 2, s = 125 % 60 = 5 and cs = 340 / 10 = 34, so "2:05:34".
        int s = ms / 1000 % 60, cs = ms % 1000 / 10;
        return ms / 60000 + ":" + (s < 10 ? "0" : "") + s + ":" + (cs < 10 ? "0" : "") + cs;
    }

    public static void incrementRetries()
    {
        retries++;
    }

    public boolean isFireHeld()
    {
        return isFlagSet((byte)FIRE);
    }

    // GameCallback
    public void onVehicleRemoved()
    {
        // Counters always rise, but the 200, 100 and 500 points only count while allowPoints is
        // true.
        vehicles++;
        addPoints(200);
    }

    public void onMarkerHit()
    {
        collected++;
        addPoints(100);
    }

    public void onCreatureHit()
    {
        creatures++;
        addPoints(500);
    }

    private void addPoints(int points)
    {
        if (allowPoints)
            score += points;
    }

    public Character createObject(int x, int y, int size)
    {
        Character c = new Character(x, y, size, this);
        players.addElement(c);
        return c;
    }

    /**
     * Like createObject, the new character is appended to the shared list that play updates and
     * paints.
     */
    public Character createSpark(int x, int y, int size, int heading, int[] headings, int dirX, int dirY)
    {
        Character c = new Character(x, y, size, heading, headings, dirX, dirY, this);
        players.addElement(c);
        return c;
    }

    public void setLevelComplete(boolean value)
    {
        complete = value;
    }

    public boolean tryActivate(int id, int velX, int velY)
    {
        return level.tryActivate(id, velX, velY);
    }

    public boolean isInteractive(int id)
    {
        return level.isInteractive(id);
    }

    public void attach(Character c, Prop p)
    {
        // The prop moves from the level's cells into the character's effects, so the cells no
        // longer handle it.
        c.addEffect(p);
        level.removeFromCells(p);
    }

    public void showMessage(MessageHotspot h)
    {
        hint = createTextBox(this, dialogSprites, h.getMessage(), 20, 40, 200, 60);
        // This shares timer with the Game Over countdown; play counts it down and drops the hint
        // below zero.
        timer = 3000;
        h.markVisited();
    }

    public void bind(Hotspot h, Character c)
    {
        // The character is not used; the last bound hotspot becomes the respawn point.
        checkpoint = h;
    }

    public void unbind(Hotspot h)
    {
        // A hotspot only clears the checkpoint if it is the one currently bound.
        if (checkpoint == h)
            checkpoint = null;
    }

    public boolean testArea(int x1, int y1, int x2, int y2, int camX, int camY, int angle)
    {
        // This changes the renderer's offset and angle, which paintLevel sets again before each
        // paint.
        renderer.setOffset(camX, camY);
        renderer.setAngle(angle);
        return renderer.intersects(x1, y1, x2, y2);
    }
}

/*
 * Runs the front-end screens: timed splash and notice screens, the main menu, text panels that
 * slide in and out, a level-select view showing stored results, and a row of animated cards behind
 * them. enterState runs the set-up for a new state id and then installs its touch regions.
 * updateState advances timers and the panel slide phase each tick. handleKey, onEvent and the
 * touch methods turn input into menu moves or state changes, and paint draws by the same state id.
 * Menu entries live in the AnimationSequence model, which reports changes back through onEvent.
 * Much of the data is static or shared with the MainCanvas held in game.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Registered as the model's listener by the first constructor, so selection, scrolling and
 * activation changes in the menu model come back through onEvent.
 */
public class GameScreen implements Listener {
    /**
     * Current screen id; updateState, handleKey, paint, drawCards and setKeyMapping all branch on
     * it. Only the constructor and enterState assign it.
     */
    private int state;
    // elapsed time in the timed splash states
    public int stateTimer;
    /**
     * Holds the target while enterState runs its set-up. Those branches test this field, so state
     * still holds the previous screen, which the state-2 branch uses to decide whether to fade in.
     */
    private int pendingState = -1;
    /**
     * Static, so every instance shares it, including one built by the second constructor.
     * releaseResources sets it to null, after which any method here that touches game fails.
     */
    private static MainCanvas game;
    /**
     * Line height of the button fonts, taken by layoutMenu after it selects those fonts.
     */
    public int lineHeight;
    /**
     * Narrowest row that fits every measured label, set by layoutMenu; computeLayout does not make
     * rows narrower than this.
     */
    public int minRowWidth = 0;
    /**
     * Number of middle tiles between the two end caps of a menu row; drawMenuRow repeats the
     * middle sprite this many times.
     */
    public static int middleTileCount;
    /**
     * Horizontal reference point for the menu; computeLayout sets it to the x it is given.
     */
    public int menuX = 0;
    public int menuY = 0;
    public static int rowWidth = 0;
    /**
     * Height of visibleRows rows with 20-pixel gaps between them, used to centre the block and to
     * place the down arrow.
     */
    public static int menuHeight = 0;
    /**
     * Offset added to menuX; with a width of 0 it is minus half the row width, so rows are centred
     * on menuX.
     */
    public int menuPadX = 0;
    /**
     * Vertical padding that centres visibleCount rows inside a block sized for visibleRows rows.
     */
    public int menuPadY = 0;
    /**
     * Request code for the owning canvas. It is set to 1 when item 5 is activated under the
     * first-play rule or select is pressed on level select, and to 3 when the state-14 panel is
     * confirmed. This class writes it but does not read it back.
     */
    public int nextAction = -1;
    /**
     * Entry labels from the model: a String per entry, except type 3 entries, which hold an
     * Object[] of choice labels.
     */
    public Object[] itemLabels;
    /**
     * Entry types, parallel to itemLabels and refreshed together with it in onEvent.
     */
    public int[] itemTypes;
    /**
     * Level shown on level select; keys 4 and 8 wrap it within 0 to levelCount - 1.
     */
    public int levelIndex;
    /**
     * Number of row slots the menu block has room for, at most 6.
     */
    public int visibleRows;
    /**
     * Index of the first entry drawn; onEvent recentres it on the cursor.
     */
    public int firstVisible;
    /**
     * Number of entries drawn, which is visibleRows or fewer when the list is shorter.
     */
    public int visibleCount;
    /**
     * Paints left in which the pressed left arrow is drawn; set to 4 by a key press and counted
     * down by drawHud.
     */
    public int leftArrowTimer;
    public int rightArrowTimer;
    /**
     * Set by buildMenu to one more than the number of consecutive stored non-zero records, at most
     * 20.
     */
    public int levelCount = 0;
    public String message;
    /**
     * Cleared at the start of each updateState and set again only in states 8, 9 and 10.
     */
    public boolean timerRunning = false;
    /**
     * Text-panel slide phase: -1 no panel, 0 sliding in on timer 90, 1 shown, 2 sliding out on
     * timer 92. Static, so it is shared across instances.
     */
    public static int dialogPhase;
    public TextPanel dialog;
    public Sprite[] sprites, spritesA, spritesB, spritesC, fontImages, background;
    public Image loadingImage, splashImage;
    public Sprite[] frame;
    public int[] cardIds;
    /**
     * Seven x,y pairs for the cards on the menu and panel screens; initCards replaces them with
     * the positions of card sprites 30 to 36.
     */
    public int[] menuCardLayout = {27, 148, 201, 119, 20, 226, 87, 272, 127, 276, 163, 277, 214, 276};
    /**
     * Six x,y pairs for the cards on level select; initCards replaces them with the positions of
     * card sprites 37 to 42.
     */
    public int[] levelCardLayout = {24, 259, 81, 279, 129, 279, 163, 276, 216, 273, 116, 153};
    /**
     * Accumulated x,y drift for each of the seven cards, stored as pairs in the same order as
     * cardIds.
     */
    public int[] cardOffsets;
    public Sprite cardSprites[];
    /**
     * Half of the screen width beyond 200 pixels; on a 240-pixel-wide screen it is 20.
     */
    public static final int centerOffset = (Viewport.screenWidth - 200) / 2;
    /**
     * Last rectangle passed to setClipRect; setFullClip and setMenuClip compare against it so the
     * canvas is only told when the rectangle changes.
     */
    public int clipX, clipY, clipW, clipH, dragOrigin = 0;
    public boolean flag = false;
    public AnimationSequence model;

    /**
     * Builds the screen around an existing model and starts in state 12, where keys go to the
     * model and events are passed on to game. game and model must be set before layoutMenu
     * measures the entries. state is assigned directly, so none of enterState's set-up or key
     * mapping runs here.
     */
    public GameScreen(MainCanvas canvas, AnimationSequence sequence) {
        game = canvas;
        itemLabels = sequence.getObjects();
        model = sequence;
        model.setListener(this);
        layoutMenu();
        state = 12;
        clearDialogState();
    }

    /**
     * Leaves the model, sprites and layout unset; loadAssets step 6 creates the model and step 8
     * builds and lays out the menu.
     */
    public GameScreen(MainCanvas canvas) {
        game = canvas;
    }

    /**
     * Rebuilds the menu entries from scratch, reading stored records first because both the first
     * label and levelCount depend on them.
     */
    public void buildMenu() {
        model.initLists();
        levelCount = 0;
        // Each pass opens the record for scoreTable[levelCount], rewinds the read offset and then
        // counts it. The loop stops after 20 records, at a missing record, or at one whose first
        // int is 0. With stored results for levels 0 and 1 and none for level 2, the passes leave
        // levelCount at 1, 2 and then 3.
        do {
            BaseCanvas.currentRecord = ((BaseCanvas) game).openRecord(MainCanvas.scoreTable[levelCount]);
            BaseCanvas.recordOffset = 0;
            levelCount++; 
        } while (levelCount != 20 && BaseCanvas.currentRecord != null && BaseCanvas.readInt() != 0);

        // Record 20 holds the settings. A first byte of 1 turns sound on and any other value turns
        // it off; a missing record leaves soundOn as it was.
        BaseCanvas.currentRecord = ((BaseCanvas) game).openRecord(20);
        BaseCanvas.recordOffset = 0;
        // read the stored sound setting
        if (BaseCanvas.currentRecord != null)
        {
            if(BaseCanvas.readByte() == 1){
                MainCanvas.soundOn = true;
            } else {
                MainCanvas.soundOn = false;
            }
         }

        // Picks the first label by the same rule onEvent uses for item 5.
        if (game.levelIndex == 0 && levelCount != 20) {
            model.addEntry(((BaseCanvas) game).getString(36), 1, 5, 0);
        } else {
            model.addEntry(((BaseCanvas) game).getString(35), 1, 5, 0);
        }
        // The second and third arguments match the group and item ids that onEvent tests; for
        // example, group 3 item 7 is the two-choice music entry and group 2 items 8 to 10 open
        // text panels.
        model.addEntry(((BaseCanvas) game).getString(8), 1, 1, 1, 3);
        model.addEntry(((BaseCanvas) game).getString(6), 1, 2, 1, 2);
        model.addEntry(((BaseCanvas) game).getString(5), 1, 3, 0);
        model.addEntry(((BaseCanvas) game).getString(7), 1, 4, 0);
        // The starting choice is 0 when music is on and 1 when it is off, matching onEvent, where
        // payload 0 turns music on.
        model.addEntry(new Object[] { ((BaseCanvas) game).getString(31), ((BaseCanvas) game).getString(32) }, 3, 7, 3, (game.musicOn ? 0 : 1), 2);
        model.addEntry(((BaseCanvas) game).getString(37), 3, 11, 0, 0, 5);
        model.addEntry(new Object[] { ((BaseCanvas) game).getString(53), ((BaseCanvas) game).getString(54) }, 3, 12, 3, (game.isSoundOn() ? 0 : 1), 2);
        model.addEntry(((BaseCanvas) game).getString(12), 2, 8, 0);
        model.addEntry(((BaseCanvas) game).getString(13), 2, 9, 0);
        model.addEntry(((BaseCanvas) game).getString(14), 2, 10, 0);
        // Compiled only after every entry is added, so the model sees the whole list at once.
        model.compile();
        clearDialogState();
    }
    /**
     * Drops the screen's references so the sprites and images can be reclaimed. Each array is
     * passed to FixedMath.nullAll before its field is cleared. game and model become null, so no
     * other method may be called afterwards.
     */
    public void releaseResources() {
        ((BaseCanvas) game).setFonts(null);
        model = null;
        game = null;
        FixedMath.nullAll(sprites);
        FixedMath.nullAll(spritesA);
        FixedMath.nullAll(spritesB);
        FixedMath.nullAll(spritesC);
        FixedMath.nullAll(cardSprites);
        FixedMath.nullAll(background);
        FixedMath.nullAll(frame);
        sprites = null;
        spritesA = null;
        spritesB = null;
        spritesC = null;
        cardSprites = null;
        loadingImage = null;
        frame = null;
        splashImage = null;
        background = null;
    }

    public int getCurrentLevel()
    {
        return levelIndex;
    }

    /**
     * Sizes the rows to the widest label. It must run after the model holds its entries and before
     * computeLayout, which starts from minRowWidth.
     */
    public void layoutMenu() {
        ((BaseCanvas) game).setFonts(MainCanvas.buttonSprites);
        lineHeight = ((BaseCanvas) game).getLineHeight();
        Object[] arr = model.getObjectArray();
        int[] types = model.getAllTypes();
        int largest = 0;

        // Type 3 entries hold an Object[] of choices rather than a String, so they are not
        // measured; casting them here would throw. Type 2 rows reserve 50 extra pixels for the
        // slider bar drawn by drawMenuRow.
        for (int i = 0; i < arr.length; i++) {
            if (types[i] == 0 || types[i] == 1 || types[i] == 4) {
                if (((BaseCanvas) game).measureText((String)arr[i]) + 20 > largest) {
                    largest = ((BaseCanvas) game).measureText((String)arr[i]) + 20;
                }
            } else if (types[i] == 2  && (((BaseCanvas) game).measureText((String)arr[i]) + 50 + 20 > largest) ) {
                largest = ((BaseCanvas) game).measureText((String)arr[i]) + 50 + 20;
            }
        }
        // compute menu dimensions based on width
        middleTileCount = (largest - MainCanvas.leftCapWidth - game.rightCapWidth + MainCanvas.middleTileWidth - 1) / MainCanvas.middleTileWidth;
        minRowWidth = MainCanvas.leftCapWidth + (middleTileCount * MainCanvas.middleTileWidth) + game.rightCapWidth;
        // rowWidth is static and is only raised here, so it keeps the widest layout seen.
        if (rowWidth < minRowWidth) {
            rowWidth = minRowWidth;
        }
    }

    /**
     * Fits the menu into the box x, y, width, height. It widens the rows if the box allows and
     * picks how many rows show and where the block sits.
     */
    public void computeLayout(int x, int y, int width, int height) {
        int origWidth = width;
        if (width < minRowWidth) {
            width = minRowWidth;
        }
        // Width is already at least minRowWidth, which is leftCapWidth plus whole tiles plus rightCapWidth,
        // so this floor division keeps at least the tile count found in layoutMenu.
        middleTileCount = (width - MainCanvas.leftCapWidth - game.rightCapWidth) / MainCanvas.middleTileWidth;
        rowWidth = MainCanvas.leftCapWidth + (middleTileCount * MainCanvas.middleTileWidth) + game.rightCapWidth;
        // Rows that fit between the up and down arrow sprites with a 20-pixel margin, each row
        // taking rowHeight + 20 pixels. The result is further capped by the model's longest run
        // and by 6.
        visibleRows = (height - game.uiSprites[4].regionHeight(0) - game.uiSprites[3].regionHeight(0) - 20) / (game.rowHeight + 20);
        visibleRows = Math.min(visibleRows, model.getMaxRun());
        if (visibleRows > 6) {
            visibleRows = 6;
        }
        // A list shorter than the row slots shows every entry; menuPadY below then centres it.
        visibleCount = Math.min(itemLabels.length, visibleRows);
        // The last row has no trailing 20-pixel gap. With 4 rows and rowHeight 30 the height is 4
        // * 50 - 20 = 180.
        menuHeight = visibleRows * (game.rowHeight + 20) - 20;
        menuPadY = 0;
        // Centres the drawn rows in the block. With 4 slots, 2 entries and rowHeight 30,
        // menuHeight is 180, the rows take 80, and the pad is 50.
        menuPadY = (menuHeight - (visibleCount * (game.rowHeight + 20) - 20)) / 2;
        // origWidth is the width the caller passed, not the clamped one. State 2 passes 0, so
        // menuPadX becomes -rowWidth / 2 and the rows are centred on menuX, the screen centre.
        menuPadX = (origWidth - rowWidth) / 2;
        menuX = x;
        // Centres the block vertically in the given height.
        menuY = y + (height - menuHeight) / 2;
    }

    /**
     * Shortcut for states that take no text id.
     */
    public void changeState(int newState) {
        enterState(newState, 0);
    }

    private void clearDialogState() {
        dialogPhase = -1;
    }

    /**
     * Runs the set-up for newState and then commits it. The if-blocks each test a different value,
     * so at most one runs before state is assigned and setKeyMapping installs the input regions
     * for the new state.
     */
    public void enterState(int newState, int textId) {
        pendingState = newState;
        // States 8, 9 and 15 start a 2000 ms fade of mode 1 and restart stateTimer; updateState
        // starts the fade-out after 2000 ms and leaves after 3000 ms.
        if (pendingState == 8) {
            game.setSoundTrack(-1, -1);
            game.setFade(1, 2000);
            stateTimer = 0;
        }
        if (pendingState == 9) {
            game.setFade(1, 2000);
            stateTimer = 0;
            // The entries are rebuilt here so the menu reflects stored records before state 2
            // shows it.
            buildMenu();
        }
        if (pendingState == 15) {
            game.setFade(1, 2000);
            stateTimer = 0;
        }
        // Panel states 3, 13, 17, 14 and 4 share this set-up and differ only in text and sound
        // track. Transition 90 slides the panel frame in while dialogPhase is 0, and updateState
        // moves it to 1 when the timer ends.
        if (pendingState == 3) {
            ((BaseCanvas) game).startTransition(90, 8193, 3);
            dialogPhase = 0;
            game.setSoundTrack(-1, 19);
            // The text box is measured from the bottom edge of the screen, where paint draws the
            // panel frame. Its height is the gap between the bottom of panel sprite 4 and the top
            // of panel sprite 5.
            int y = Viewport.screenHeight + game.panelSprites[4].getDrawY(0) + game.panelSprites[4].regionHeight(0);
            int x = game.panelSprites[4].getDrawX(0);
            int h = game.panelSprites[5].getDrawY(0) - game.panelSprites[4].getDrawY(0) - game.panelSprites[4].regionHeight(0);
            int w = game.panelSprites[4].regionWidth(0);
            dialog = game.createTextBox(game, MainCanvas.dialogSprites, "Version " + MainCanvas.version + "\n" + ((BaseCanvas) game).getString(11), x, y, w, h);
        }
        if(pendingState == 13) {
            ((BaseCanvas) game).startTransition(90, 8193, 3);
            dialogPhase = 0;
            game.setSoundTrack(22, 23);
            int y = Viewport.screenHeight + game.panelSprites[4].getDrawY(0) + game.panelSprites[4].regionHeight(0);
            int x = game.panelSprites[4].getDrawX(0);
            int h = game.panelSprites[5].getDrawY(0) - game.panelSprites[4].getDrawY(0) - game.panelSprites[4].regionHeight(0);
            int w = game.panelSprites[4].regionWidth(0);
            dialog = game.createTextBox(game, MainCanvas.dialogSprites, ((BaseCanvas) game).getString(38), x, y, w, h);
        }
        if(pendingState == 17) {
            ((BaseCanvas) game).startTransition(90, 8193, 3);
            dialogPhase = 0;
            game.setSoundTrack(22, 23);
            int y = Viewport.screenHeight + game.panelSprites[4].getDrawY(0) + game.panelSprites[4].regionHeight(0);
            int x = game.panelSprites[4].getDrawX(0);
            int h = game.panelSprites[5].getDrawY(0) - game.panelSprites[4].getDrawY(0) - game.panelSprites[4].regionHeight(0);
            int w = game.panelSprites[4].regionWidth(0);
            dialog = game.createTextBox(game, MainCanvas.dialogSprites, ((BaseCanvas) game).getString(64), x, y, w, h);
        }
        if(pendingState == 14) {
            ((BaseCanvas) game).startTransition(90, 8193, 3);
            dialogPhase = 0;
            game.setSoundTrack(22, 23);
            int y = Viewport.screenHeight + game.panelSprites[4].getDrawY(0) + game.panelSprites[4].regionHeight(0);
            int x = game.panelSprites[4].getDrawX(0);
            int h = game.panelSprites[5].getDrawY(0) - game.panelSprites[4].getDrawY(0) - game.panelSprites[4].regionHeight(0);
            int w = game.panelSprites[4].regionWidth(0);
            dialog = game.createTextBox(game, MainCanvas.dialogSprites, ((BaseCanvas) game).getString(39), x, y, w, h);
        }
        // Hides the font sprites, fades and shows string 21. updateState waits for fade mode 4 and
        // then moves on to state 8.
        if (pendingState == 10) {
            game.menuActive = false;
            game.showSprites(fontImages, false);
            game.setFade(1, 2000);
            message = ((BaseCanvas) game).getString(21);
            game.setSoundTrack(22, 23);
        }
        // The panel text comes from textId; onEvent passes strings 15 to 17 for menu items 8 to
        // 10.
        if (pendingState == 4) {
            ((BaseCanvas) game).startTransition(90, 8193, 3);
            dialogPhase = 0;
            int y = Viewport.screenHeight + game.panelSprites[4].getDrawY(0) + game.panelSprites[4].regionHeight(0);
            int x = game.panelSprites[4].getDrawX(0);
            int h = game.panelSprites[5].getDrawY(0) - game.panelSprites[4].getDrawY(0) - game.panelSprites[4].regionHeight(0);
            int w = game.panelSprites[4].regionWidth(0);
            dialog = game.createTextBox(game, MainCanvas.dialogSprites, ((BaseCanvas) game).getString(textId), x, y, w, h);
            game.setSoundTrack(-1, 19);
        }
        // state is set early so the handleKey(1) call runs the level-select branch. Key 1 matches
        // none of that branch's keys, so it only loads the stored result for the current
        // levelIndex into the HUD fields before the first paint.
        if (pendingState == 11) {
            game.setSoundTrack(20, 19);
            state = pendingState;
            handleKey(1);
            game.showSprites(MainCanvas.menuSprites, true);
        }
        // The menu starts below the frame sprite. Width 0 centres the rows on the screen centre,
        // and the height is what is left of the screen minus one row height.
        if (pendingState == 2) {
            int y = frame[0].srcY + frame[0].regionHeight(0);
            if ("s240Taller".equals("s240Tall")) {
                y -= 20;
            }
            computeLayout(Viewport.centerX, y, 0, Viewport.screenHeight - y - game.rowHeight);
            game.menuActive = false;
            if (model.currentGroupId() == 1) {
                game.setSoundTrack(20, -1);
            } else {
                game.setSoundTrack(20, 19);
            }
            // state still holds the previous screen here; arriving from splash 9 or notice 15
            // starts a fade and music track 0.
            if (state == 9 || state == 15) {
                game.setFade(1, 2000);
                game.playMusic(0);
            }
            game.showSprites(MainCanvas.menuSprites, true);
        }
        if (pendingState == 16) {
            game.showSprites(fontImages, false);
            game.setSoundTrack(-1, -1);
        }
        // Committed after the set-up; setKeyMapping reads state, so it must come after this.
        state = pendingState;
        setKeyMapping();
    }

    public int getState() {
        return state;
    }

    /**
     * Advances one tick of delta milliseconds: first the panel slide phase, then the current
     * state's timer, then the card animation.
     */
    public void updateState(int delta) {
        timerRunning = false;
        // updateTimer returning false ends a slide: phase 0 becomes 1 when timer 90 ends, and
        // phase 2 becomes -1 when timer 92 ends.
        if (dialogPhase == 0) {
            if (!((BaseCanvas) game).updateTimer(90, delta)) {
                dialogPhase = 1;
            }
        } else if (dialogPhase == 2) {
            if (!((BaseCanvas) game).updateTimer(92, delta)) {
                dialogPhase = -1;
            }
        }
        switch (state) {
            case 2:
                // Picks the sound track from the selected entry and group on every tick while the
                // menu is shown.
                if (model.currentItemId() == 7 || model.currentItemId() == 12) {
                    game.setSoundTrack(-1, 19);
                } else if (model.currentGroupId() == 1) {
                    game.setSoundTrack(-1, -1);
                } else {
                    game.setSoundTrack(-1, 19);
                }
                // A touch is acted on only while the pointer is down and reports pointer state 1.
                if (((BaseCanvas) game).isPointerDown() && ((BaseCanvas) game).getPointerState() == 1) {
                    handleTouch();
                }
                break;
            // With 50 ms ticks, stateTimer passes 2000 on the 41st tick, which starts a 1000 ms
            // fade-out once fade mode 2 is reached, and passes 3000 on the 61st, which moves on to
            // state 9.
            case 8:
                timerRunning = true;
                stateTimer = stateTimer + delta;
                if (stateTimer > 2000 && game.getFade() == 2) {
                    game.setFade(3, 1000);
                }
                if (stateTimer > 3000) {
                    changeState(9);
                }
                break;
            case 9:
                timerRunning = true;
                stateTimer = stateTimer + delta;
                if (stateTimer > 2000 && game.getFade() == 2) {
                    game.setFade(3, 1000);
                }
                if (stateTimer > 3000) {
                    changeState(2);
                }
                break;
            // Waits for the fade started by the state-10 keys to reach mode 4, then shows splash
            // state 8.
            case 10:
                timerRunning = true;
                if (game.getFade() == 4) {
                    changeState(8);
                }
                break;
            // Same timing as the splash states. stateTimer is cleared after leaving because
            // entering state 2 does not clear it.
            case 15:
                stateTimer = stateTimer + delta;
                if (stateTimer > 2000 && game.getFade() == 2) {
                    game.setFade(3, 1000);
                }
                if (stateTimer > 3000) {
                    changeState(2);
                    stateTimer = 0;
                }
                break;
            default:
                break;
        }
        // Cards animate only in the states that draw them.
        if (state == 1 || state == 2 || state == 11 || state == 4 || state == 3 || state == 14 || state == 13 || state == 17) {
            updateCards(delta);
        }
    }

    /**
     * Routes a key mask by state. In the panel states 32 closes the panel and 64 confirms it; on
     * level select 4 and 8 step the level and 16 selects.
     */
    public void handleKey(int keyMask) {
        switch (state) {
            case 2:
                // In group 1, key 32 opens the state-14 panel instead of going to the model.
                if (keyMask == 32 && model.currentGroupId() == 1) {
                    changeState(14);
                    break;
                }
                game.setFade(0, 0);
                model.handleKey(keyMask);
                // After 16 or 32 in groups 1 to 3 the model may have changed group, so the touch
                // regions are rebuilt for the new rows.
                if ((keyMask == 16 || keyMask == 32) && (model.currentGroupId() == 1 || model.currentGroupId() == 3 || model.currentGroupId() == 2)) {
                    setKeyMapping();
                    break;
                }
                break;
            case 3:
                // Key 32 starts the slide-out (phase 2, transition 92) and returns to the menu;
                // any other key scrolls the panel text.
                if (keyMask == 32) {
                    dialogPhase = 2;
                    ((BaseCanvas) game).startTransition(92, 8193, 5);
                    changeState(2);
                } else dialog.scroll(keyMask);
                break;
            case 4:
                if (keyMask == 32) {
                    dialogPhase = 2;
                    ((BaseCanvas) game).startTransition(92, 8193, 5);
                    changeState(2);
                } else dialog.scroll(keyMask);
                break;
            case 6:
                changeState(2);
                break;
            // Moves to the next level's select screen while levelIndex is below 20, otherwise back
            // to the menu.
            case 7:
                if (levelIndex < 20) {
                    levelIndex++;
                    changeState(11);
                } else {
                    changeState(2);
                }
                break;
            case 8:
                changeState(9);
                break;
            case 9:
                changeState(2);
                break;
            case 10:
                // Acts only while label 0 shows string 22. Key 64 turns music on and key 32 turns
                // it off, the latter only when flag 15 is clear. Either key then starts fade mode
                // 3, which updateState waits on, and keys are ignored while mode 3 or 4 is already
                // running.
                if (game.labelText[0] != null && game.labelText[0].equals(((BaseCanvas) game).getString(22))) {
                    if (keyMask == 64) {
                        if (game.getFade() == 3 || game.getFade() == 4) {
                            // transition in progress, ignore
                            break;
                        }
                        game.setMusicOn();
                        game.setFade(3, 2000);
                        game.menuActive = true;
                    } else if (keyMask == 32) {
                        if (!((BaseCanvas) game).isFlagSet((byte)15) && game.getFade() != 3 && game.getFade() != 4) {
                            game.setMusicOff();
                            game.setFade(3, 2000);
                            game.menuActive = true;
                        }
                    }
                }
                break;
            case 11:
                if (keyMask == 32) {
                    dialogPhase = -1;
                    ((BaseCanvas) game).startTransition(92, 8193, 5);
                    changeState(2);
                }
                // Wraps at both ends. With levelCount 3, key 4 at level 0 gives -1, which becomes
                // 2, and key 8 at level 2 gives 3, which becomes 0.
                if (keyMask == 4) {
                    levelIndex--;
                    leftArrowTimer = 4;
                    levelIndex = levelIndex < 0 ? levelCount - 1 : levelIndex;
                }
                if (keyMask == 8) {
                    levelIndex++;
                    rightArrowTimer = 4;
                    levelIndex = levelIndex > levelCount - 1 ? 0 : levelIndex;
                }
                if (keyMask == 16) {
                    nextAction = 1;
                }
                // Reloads the stored result for the level now shown. The record holds six ints in
                // this order: time in milliseconds, collected, total, keys, key total and score. A
                // missing record zeroes every field and marks hasRecord false.
                BaseCanvas.currentRecord = ((BaseCanvas) game).openRecord(MainCanvas.scoreTable[levelIndex]);
                BaseCanvas.recordOffset = 0;
                if(BaseCanvas.currentRecord == null) {
                    centiseconds = 0;
                    seconds = 0;
                    minutes = 0;
                    collectedCount = 0;
                    totalCount = 0;
                    keyCount = 0;
                    keyTotal = 0;
                    score = 0;
                    game.timeText = "0:00:00";
                    hasRecord = false;
                } else {
                    hasRecord = true;
                    int milliseconds = BaseCanvas.readInt();
                    collectedCount = BaseCanvas.readInt();
                    totalCount = BaseCanvas.readInt();
                    keyCount = BaseCanvas.readInt();
                    keyTotal = BaseCanvas.readInt();
                    score = BaseCanvas.readInt();
                    // Splits the stored time. 125430 ms gives 430 / 10 = 43 centiseconds, 125 % 60
                    // = 5 seconds and 2 minutes.
                    centiseconds = milliseconds % 1000 / 10;
                    seconds = milliseconds / 1000 % 60;
                    minutes = milliseconds / 1000 / 60;
                    game.timeText = game.formatTime(milliseconds);
                }
                break;
            case 12:
                // Key 32 in group 4 sends event 1 for group 4 to game and resets the cursor and
                // scroll; every other key goes to the model.
                if (keyMask == 32 && model.currentGroupId() == 4) {
                    game.onEvent(1, 4, 0, 0);
                    model.setCursor(0);
                    firstVisible = 0;
                } else {
                    model.handleKey(keyMask);
                }
                break;
            case 13:
                if (keyMask == 32) {
                    dialogPhase = 2;
                    ((BaseCanvas) game).startTransition(92, 8193, 5);
                    changeState(2);
                    // Closing this panel returns the model to group 3, and setMenuClip rebuilds
                    // the touch regions for that group's rows.
                    model.enterGroup(3);
                    setMenuClip();
                }
                else if(keyMask == 64 && dialogPhase == 1) {
                    for(int i = 0; i < 20; i++) {
                        ((BaseCanvas) game).resetRecord(MainCanvas.scoreTable[i]);
                    }
                    ((BaseCanvas) game).resetRecord((MainCanvas.scoreTable[19]+1));
                    game.resetGame();
                    levelIndex = 0;
                    game.levelIndex = 0;
                }
                else dialog.scroll(keyMask);
                break;
            case 14:
                if (keyMask == 32){
                    dialogPhase = 2;
                    ((BaseCanvas) game).startTransition(92, 8193, 5);
                    changeState(2);
                }
                else if(keyMask == 64 && dialogPhase == 1) {
                    nextAction = 3;
                }
                else dialog.scroll(keyMask);
                break;
            // Any key skips the timed notice.
            case 15:
                changeState(2);
                stateTimer = 0;
                break;
            case 17:
                if (keyMask == 32) {
                    dialogPhase = 2;
                    ((BaseCanvas) game).startTransition(92, 8193, 5);
                    changeState(2);
                    model.enterGroup(3);
                }
                else if (keyMask == 64 && dialogPhase == 1) {
                    // confirm key does nothing on this screen
                }
                else dialog.scroll(keyMask);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the background first. While a panel slides in or out, it draws only the cards and the
     * sliding frame and returns, so no state content appears mid-slide.
     */
    public void paint(Graphics g) {
        if (state == 11) {
            if ("s240Taller".equals("s40tall")) {
                g.setColor(15202303);
                g.fillRect(0, 0, Viewport.screenWidth, Viewport.screenHeight);
            }
            // The splash image is anchored to the bottom-left of the screen.
            g.drawImage(splashImage, 0, Viewport.screenHeight - splashImage.getHeight(), 0);
        } else if (background != null) {
            if ("s240Taller".equals("s40tall")) {
                g.setColor(15202303);
                g.fillRect(0, 0, Viewport.screenWidth, Viewport.screenHeight);
            }
            // The background is aligned to the bottom of the screen and the frame to the top.
            background[0].draw(g, Viewport.centerX, Viewport.screenHeight - background[0].height, 0);
            frame[0].draw(g, Viewport.centerX, 0, 0);
        }
        if (dialogPhase == 0) {
            drawCards(g, true);
            ((BaseCanvas) game).drawSpriteFrame(g, game.panelSprites, 90, Viewport.centerX, Viewport.screenHeight, 0);
            return;
        }
        if (dialogPhase == 2) {
            drawCards(g, true);
            ((BaseCanvas) game).drawSpriteFrame(g, game.panelSprites, 92, Viewport.centerX, Viewport.screenHeight, 0);
            return;
        }
        // Panel text is painted only in phase 1, after the slide-in has ended.
        switch (state) {
            case 1:
                drawCards(g, false);
                break;
            case 2:
                drawCards(g, true);
                drawMenuItems(g);
                break;
            case 3:
                drawCards(g, true);
                if(dialogPhase == 1) {
                    ((BaseCanvas) game).drawSpriteFrame(g, game.panelSprites, 91, Viewport.centerX, Viewport.screenHeight, 0);
                    dialog.paintLines(g, sprites[1], sprites[2]);
                }
                break;
            case 4:
                drawCards(g, true);
                if(dialogPhase == 1) {
                    ((BaseCanvas) game).drawSpriteFrame(g, game.panelSprites, 91, Viewport.centerX, Viewport.screenHeight, 0);
                    dialog.paintLines(g, sprites[1], sprites[2]);
                }
                break;
            case 5:
                g.fillRect(0, 0, Viewport.screenWidth, Viewport.screenHeight);
                ((BaseCanvas) game).setFonts(MainCanvas.menuSprites);
                ((BaseCanvas) game).drawString(g, "Game Over", Viewport.centerX, Viewport.centerY, 33);
                break;
            case 6:
                g.fillRect(0, 0, Viewport.screenWidth, Viewport.screenHeight);
                ((BaseCanvas) game).setFonts(MainCanvas.dialogSprites);
                ((BaseCanvas) game).drawString(g, "Level Complete!", Viewport.centerX, Viewport.centerY, 33);
                break;
            case 8:
            case 9:
                drawMessage(g);
                break;
            case 10:
                drawText(g);
                break;
            case 11:
                drawHud(g);
                drawCards(g, true);
                break;
            case 13:
                drawCards(g, true);
                if(dialogPhase == 1) {
                    ((BaseCanvas) game).drawSpriteFrame(g, game.panelSprites, 91, Viewport.centerX, Viewport.screenHeight, 0);
                    dialog.paintLines(g, sprites[1], sprites[2]);
                }
                break;
            case 14:
                drawCards(g, true);
                ((BaseCanvas) game).drawSpriteFrame(g, game.panelSprites, 91, Viewport.centerX, Viewport.screenHeight, 0);
                if(dialogPhase == 1) {
                    ((BaseCanvas) game).drawSpriteFrame(g, game.panelSprites, 91, Viewport.centerX, Viewport.screenHeight, 0);
                    dialog.paintLines(g, sprites[1], sprites[2]);
                }
                break;
            case 15:
                drawDialog(g);
                break;
            case 16:
                g.setColor(0);
                g.fillRect(0, 0, Viewport.screenWidth, Viewport.screenHeight);
                // Builds a text panel from string 60 and paints it over a black screen.
                TextPanel resetPanel = new TextPanel(game,
                MainCanvas.menuSprites,
                ((BaseCanvas) game).getString(60),
                -20,
                Viewport.centerY + 30,
                Viewport.screenWidth - 80,
                Viewport.screenHeight,
                33);
                resetPanel.paint(g);
                break;
            case 17:
                drawCards(g, true);
                if (dialogPhase == 1) {
                    ((BaseCanvas)game).drawSpriteFrame(g, game.panelSprites, 91, Viewport.centerX, Viewport.screenHeight, 0);
                    dialog.paintLines(g, sprites[1], sprites[2]);
                }
                break;
            default:
                return;
        }
    }
    
    /**
     * HUD values loaded from the stored record by the level-select key branch.
     */
    private int collectedCount, totalCount, keyCount, keyTotal, score;
    private int minutes, seconds, centiseconds;
    public boolean hasRecord = true;
    public int[] splashX = {30, 45, 20, 195, 185, 93, 172, 156, 181, 225};

    /**
     * Draws the level-select HUD. The picture, the frame and both arrow sprites share one origin
     * at the top of the background area. Sprite 8 + levelIndex % 5 cycles five level pictures, so
     * level index 7 uses sprite 10.
     */
    private void drawHud(Graphics g) {
        int lpad = 0;
        int tpad = 0;
        if ("s240Taller".equals("s60wide")) {
            lpad += 48;
            tpad -= 40;
        } else {
            if ("s240Taller".equals("s240Tall") || "s240Taller".equals("s240UberTall")) {
                tpad += 50;
            }
        }
    
        sprites[8 + (levelIndex % 5)].draw(g, lpad, Viewport.screenHeight - background[0].height + tpad, 0);
        sprites[15].draw(g, lpad, Viewport.screenHeight - background[0].height + tpad, 0);
        sprites[17].draw(g, lpad, Viewport.screenHeight - background[0].height + tpad, 0);
    
        // Each paint with a timer set draws the pressed arrow and counts the timer down, so a key
        // press shows it for 4 paints.
        if (leftArrowTimer > 0) {
            sprites[14].draw(g, lpad, Viewport.screenHeight - background[0].height + tpad, 0);
            leftArrowTimer--;
        }
        if (rightArrowTimer > 0) {
            sprites[16].draw(g, lpad, Viewport.screenHeight - background[0].height + tpad, 0);
            rightArrowTimer--;
        }
    
        ((BaseCanvas) game).setFonts(MainCanvas.dialogSprites);
        // Layout steps from the dialog font: with a line height of 16, the text inset is 8 and the
        // row spacing is 24.
        int pad = ((BaseCanvas) game).getLineHeight() >> 1;
        ((BaseCanvas) game).getLineHeight();
        int spacing = ((BaseCanvas) game).getLineHeight() * 3 / 2;
        int xOff = pad;
        int yOff = pad;

        if ("s240Taller".equals("s60wide")) {
            spacing -= 5;
            yOff -= 5;
        }   else if ("s240Taller".equals("s40short")) {
            spacing -= 2;
            yOff -= 5;
        }   else if ("s240Taller".equals("s40low")) {
            spacing -= 2;
            yOff -= 5;
        }   else if ("s240Taller".equals("s40")) {
            spacing -= 5;
            yOff -= 5;
        }
    
        ((BaseCanvas) game).drawString(g, "LEVEL: " + (levelIndex+1), xOff, yOff, 0);
        ((BaseCanvas) game).drawString(g, keyTotal + "/" + 10, Viewport.screenWidth - xOff, yOff, 24);
        // The icon sits left of the right-aligned text: the screen width, less the inset, the icon
        // width and the measured text width.
        sprites[4].draw(g, Viewport.screenWidth - xOff - sprites[4].regionWidth(0) - 
                        ((BaseCanvas) game).measureText(keyTotal + "/" + 10), (yOff + (sprites[4].regionHeight(0) >> 1) ), 0);
    
        ((BaseCanvas) game).drawString(g, collectedCount + "/" + totalCount, xOff + sprites[5].regionWidth(0) + (spacing >> 1), yOff + spacing, 0x14);
        sprites[5].draw(g, xOff + (sprites[5].regionWidth(0) >> 1), yOff + spacing + (sprites[5].regionHeight(0) >> 1), 0);
        ((BaseCanvas) game).drawString(g, keyCount + "/" + 3, Viewport.screenWidth - xOff, yOff + spacing, 24);
        sprites[6].draw(g, Viewport.screenWidth - xOff - sprites[6].regionWidth(0) - 
                        ((BaseCanvas) game).measureText(keyCount + "/" + 3), 
                        (yOff + spacing + (sprites[6].regionHeight(0) >> 1)), 0);
    
        // The third row holds the time icon and text, and the score goes on the fourth row at
        // three times the spacing.
        sprites[7].draw(g, xOff + (sprites[5].regionWidth(0) >> 1), yOff + (spacing << 1) + 
                        (sprites[7].regionHeight(0) >> 1), 0);
        ((BaseCanvas) game).drawString(g, game.timeText, xOff + sprites[5].regionWidth(0) + (spacing >> 1), yOff + (spacing << 1), 0x14);
    
        ((BaseCanvas) game).drawString(g, "SCORE: " + score, xOff, yOff + spacing * 3, 0x14);
    }

    /**
     * Fills the screen with the canvas tint and draws strings 24 and 25 at the centre for splash
     * 8, or string 26 for splash 9.
     */
    public void drawMessage(Graphics g) {
        g.setColor(game.tintColor);
        g.fillRect(0, 0, Viewport.screenWidth, Viewport.screenHeight);
        ((BaseCanvas) game).setFonts(fontImages);
        if (state == 8) {
            ((BaseCanvas) game).drawString(g, ((BaseCanvas) game).getString(24), Viewport.centerX, Viewport.centerY, 33);
            ((BaseCanvas) game).drawString(g, ((BaseCanvas) game).getString(25), Viewport.centerX, Viewport.centerY, 17);
        } else if (state == 9) {
            ((BaseCanvas) game).drawString(g, ((BaseCanvas) game).getString(26), Viewport.centerX, Viewport.centerY, 65);
        }
    }

    /**
     * Paints the state-15 notice as a full-screen text box over the tint colour.
     */
    public void drawDialog(Graphics g) {
        g.setColor(game.tintColor);
        g.fillRect(0, 0, Viewport.screenWidth, Viewport.screenHeight);
        ((BaseCanvas) game).setFonts(fontImages);
        dialog = game.createTextBox(game, fontImages, "Due to device limitations game will be terminated upon incoming call", 0, 0, Viewport.screenWidth, Viewport.screenHeight);
        dialog.paint(g);
    }

    /**
     * Paints the message chosen when state 10 was entered.
     */
    public void drawText(Graphics g) {
        g.setColor(game.tintColor);
        g.fillRect(0, 0, Viewport.screenWidth, Viewport.screenHeight);
        ((BaseCanvas) game).setFonts(fontImages);
        ((BaseCanvas) game).drawString(g, message, Viewport.centerX, Viewport.centerY, 65);
    }

    /**
     * Draws visibleCount rows from firstVisible. The selected row uses the menu fonts and the
     * others the button fonts, each with its own colour for the slider bar.
     */
    public void drawMenuItems(Graphics g) {
        int sel = model.getCursor();
        for (int i = firstVisible; i < firstVisible + visibleCount; i++) {
            if (sel == i) {
                ((BaseCanvas) game).setFonts(MainCanvas.menuSprites);
                g.setColor(16777215);
            } else {
                ((BaseCanvas) game).setFonts(MainCanvas.buttonSprites);
                g.setColor(5910784);
            }
            // A type 3 row shows the choice label that model.getValue(i) indexes. Each row sits
            // rowHeight + 20 pixels below the one before, counted from firstVisible.
            if (itemTypes[i] != 3) {
                drawMenuRow(g, (String)itemLabels[i], itemTypes[i], model.getValue(i), model.getModulus(i), model.getMaxValue(i), menuX + menuPadX, menuY + menuPadY + ((i - firstVisible) * (game.rowHeight + 20)), rowWidth);
            } else {
                drawMenuRow(g, (String)((Object[])itemLabels[i])[model.getValue(i)], itemTypes[i], model.getValue(i), model.getModulus(i), model.getMaxValue(i), menuX + menuPadX, menuY + menuPadY + ((i - firstVisible) * (game.rowHeight + 20)), rowWidth);
            }
        }
        // Scroll arrows appear only when entries are hidden: one above menuY when firstVisible is
        // past 0, and one below the block when entries remain past the last visible row.
        if (firstVisible > 0) {
            game.uiSprites[3].draw(g, menuX + (rowWidth / 2) + menuPadX, menuY - game.uiSprites[3].regionHeight(0), 0);
        }
        if (firstVisible + visibleCount < itemLabels.length) {
            game.uiSprites[4].draw(g, menuX + (rowWidth / 2) + menuPadX, menuY + menuPadY + menuHeight + 5, 0);
        }
    }

    /**
     * Loading runs steps 0 to 8 through loadAssets; steps 4 and 5 do nothing here.
     */
    public int getLoadStepCount() {
        return 9;
    }

    /**
     * The steps depend on each other: step 7 uses the background from step 1, and step 8 needs the
     * model created in step 6.
     */
    public void loadAssets(int requestId) {
        switch (requestId) {
            case 0:
                fontImages = ResourcePack.loadSpritesWithData(7168, ResourcePack.getBytes(7170));
                break;
            case 1:
                background = ResourcePack.loadSprites(4099);
                frame = ResourcePack.loadSprites(4100);
                break;
            case 2:
                splashImage = ResourcePack.getImage(4109);
                break;
            case 3:
                sprites = ResourcePack.loadSprites(4098);
                break;
            case 6:
                ((BaseCanvas) game).setFonts(MainCanvas.buttonSprites);
                model = new AnimationSequence(this);
                break;
            case 7: 
                cardSprites = ResourcePack.loadSprites(8194);
                ((BaseCanvas) GameScreen.game).loadAnimations(8192);
                initCards();
                break;
            case 8:
                // The record after scoreTable[19] holds the saved level index in byte 0; a byte 1
                // of 1 sets skipBonus.
                byte[] record = ((BaseCanvas) game).openRecord(MainCanvas.scoreTable[19]+1);
                if ( record != null ){
                    game.levelIndex = record[0];    
                    if(record[1] == 1) game.skipBonus = true;
                }
                // The entries are built before layoutMenu measures them, and the model then opens
                // group 1.
                buildMenu();
                layoutMenu();
                model.enterGroup(1);
                break;
            default:
                break;
        }
    }
    
    /**
     * Handles model events, where eventType is a bit set. Bit 8 refreshes the labels, types and
     * vertical padding; bit 32 scrolls to the cursor; bit 1 activates an entry. In state 12 every
     * event is also passed on to game.
     */
    public void onEvent(int eventType, int groupId, int itemId, int payload) {
        // Outside state 12, events with bit 2 or 4 on item 7 toggle the game menu.
        if (state != 12 && itemId == 7 && (eventType & 6) != 0) {
            game.toggleMusic();
        }
        if ((eventType & 8) != 0) {
            itemLabels = model.getObjects();
            itemTypes = model.getTypes();
            visibleCount = visibleRows;
            if (itemLabels.length < visibleRows) {
                visibleCount = itemLabels.length;
            }
            menuPadY = (menuHeight - (visibleCount * (game.rowHeight + 20) - 20)) / 2;
            if (state == 2 && groupId == 1) {
                game.setSoundTrack(20, -1);
            }
        }
        if ((eventType & 32) != 0) {
            // Keeps the cursor near the middle of the visible rows, clamped to the list. With 10
            // entries and 4 visible, cursor 9 gives 7, which is clamped to 6, and cursor 1 gives
            // -1, which is clamped to 0.
            firstVisible = model.getCursor() - (visibleCount / 2);
            if (firstVisible + visibleCount > itemLabels.length) {
                firstVisible = itemLabels.length - visibleCount;
            }
            if (firstVisible < 0) {
                firstVisible = 0;
            }
        }
        // Bit 1 is an activation; group 4 activations are excluded. Items 8 to 10 open the text
        // panel with strings 15 to 17.
        if ((eventType & 1) != 0 && groupId != 4) {
            switch (itemId) {
                case 3:
                    changeState(3);
                    break;
                case 4:
                    changeState(14);
                    break;
                case 5:
                    // Uses the same rule as buildMenu's first label: with no saved level and fewer
                    // than 20 records, it leaves request 1 instead of opening level select.
                    if(game.levelIndex == 0 && levelCount != 20) {
                        nextAction = 1;
                    } else {
                        changeState(11);
                    }
                    break;
                case 8:
                    enterState(4, 15);
                    break;
                case 9:
                    enterState(4, 16);
                    break;
                case 10:
                    enterState(4, 17);
                    break;
                case 11:
                    changeState(13);
                    break;
                case 13:
                    changeState(17);
                    break;
                default:
                    break;
            }
        }
        // Payload 0 is the first choice of the two-choice entry, which buildMenu initialises to 0
        // when game.musicOn is true.
        if (itemId == 7 && groupId == 3) {
            if (payload == 0) {
                game.setMusicOn();
                game.playMusic(0);
            } else {
                game.setMusicOff();
                MainCanvas.soundPlayer.press(0);
            }
        }
        // Item 12 in group 3 is the two-choice sound entry; any event on it toggles sound.
        if (itemId == 12 && groupId == 3) {
            game.toggleSound();
        }
        if (state == 12) {
            game.onEvent(eventType, groupId, itemId, payload);
        }
    }

    /**
     * Draws one row as a left cap, middleTileCount middle tiles and a right cap, with the label
     * centred in rowWidth. Type 2 rows also get a 50-pixel slider after the label.
     */
    public final void drawMenuRow(Graphics g, String text, int type, int value, int minValue, int maxValue, int x, int y, int width) {
        // Half of the gap between tile height and line height, rounded in 12-bit fixed point,
        // where 2048 is one half. A 30-pixel tile and a 15-pixel line give 7.5, which rounds to 8.
        int ty = (((game.uiSprites[1].regionHeight(0) - ((BaseCanvas) game).getLineHeight()) << 12) / 2 + 2048) >> 12;
        int sx = 0;
        int h = game.uiSprites[1].regionHeight(0) / 2;
        int tx = 0;
        game.uiSprites[0].draw(g, x, y, 0);
        if (type == 2) {
            // Centres the label plus 50 pixels of slider. With rowWidth 200 and 80-pixel text, tx
            // is 35, the text ends at x + 115, and the bar runs from x + 115 to x + 165.
            tx = (rowWidth - ((BaseCanvas) game).measureText(text) - 50) / 2;
        } else {
            tx = ((rowWidth - ((BaseCanvas) game).measureText(text)) / 2) + 1;
        }
        for (int i = 0; i < middleTileCount; i++) {
            game.uiSprites[1].draw(g, x + MainCanvas.leftCapWidth + (i * MainCanvas.middleTileWidth), y, 0);
        }
        game.uiSprites[2].draw(g, x + MainCanvas.leftCapWidth + (middleTileCount * MainCanvas.middleTileWidth), y, 0);
        ((BaseCanvas) game).drawString(g, text, x + tx, y + ty, 0);
        if (type == 2) {
            // Draws a bar 3 pixels tall and 50 wide around the row's mid-height.
            g.fillRect(x + rowWidth - 50 - tx, y + h - 1, 50, 3);
            // The knob sits value * 50 / (maxValue - minValue) pixels along the 50-pixel bar, using a
            // 16.16 fixed-point step. With maxValue 10, minValue 0 and value 5 the step is 327680 and
            // the offset 25, the middle of the bar. maxValue must differ from minValue or the division
            // throws.
            g.fillRect(x + rowWidth - 50 - tx + (((50 << 16) / (maxValue - minValue)) * value >> 16) - 1, y + h - 3, 3, 7);
        }
    }

    /**
     * Takes the card positions from card sprites 30 to 42, starts every card's x drift at 0 and
     * its y drift at the top of the background area, and fills all seven slots.
     */
    public void initCards() {
        menuCardLayout = new int[] { 
            cardSprites[30].srcX, cardSprites[30].srcY, 
            cardSprites[31].srcX, cardSprites[31].srcY, 
            cardSprites[32].srcX, cardSprites[32].srcY, 
            cardSprites[33].srcX, cardSprites[33].srcY, 
            cardSprites[34].srcX, cardSprites[34].srcY, 
            cardSprites[35].srcX, cardSprites[35].srcY,
            cardSprites[36].srcX, cardSprites[36].srcY 
        };
        levelCardLayout = new int[] { 
            cardSprites[37].srcX, cardSprites[37].srcY,
            cardSprites[38].srcX, cardSprites[38].srcY,
            cardSprites[39].srcX, cardSprites[39].srcY,
            cardSprites[40].srcX, cardSprites[40].srcY,
            cardSprites[41].srcX, cardSprites[41].srcY,
            cardSprites[42].srcX, cardSprites[42].srcY 
        };
        cardIds = new int[7];
        cardOffsets = new int[14];
        for (int i = 1; i < cardOffsets.length; i += 2) {
            cardOffsets[i] = Viewport.screenHeight - background[0].height;
        }

        // Every slot is set to -1 before the spawns, so the duplicate check in spawnCard compares
        // only against ids already spawned in this pass.
        for (int i = 0; i < 7; i++) {
            cardIds[i] = -1;
        }
        for (int i = 0; i < 7; i++) {
            spawnCard(i);
        }
    }

    /**
     * Picks a card id not held by any other slot, retrying until it is unique, then starts that
     * id's animation with cardIds[slot] - 15 as the last argument. Each pass reseeds the generator
     * from the clock.
     */
    public void spawnCard(int slot) {
        boolean unique = false;
        Random rnd = new Random();
        while (!unique) {
            rnd.setSeed(System.currentTimeMillis());
            unique = true;
            // The remainder of nextInt by 11 lies between -10 and 10 before FixedMath.abs and the
            // offset of 15 are applied.
            cardIds[slot] = FixedMath.abs(rnd.nextInt() % 11) + 15;
            for (int i = 0; i < 7; i++) {
                if (slot != i && cardIds[slot] == cardIds[i]) {
                    unique = false;
                }
            }
        }
        ((BaseCanvas) game).startTransition(cardIds[slot], 8192, cardIds[slot] - 15);
    }

    /**
     * Each tick, a card whose animation timer has ended is replaced by a new unique id, and every
     * card's drift grows by the canvas shift.
     */
    public void updateCards(int delta) {
        for (int i = 0; i < 7; i++) {
            if (!((BaseCanvas) game).updateTimer(cardIds[i], delta)) {
                spawnCard(i);
            }
            cardOffsets[i * 2] += ((BaseCanvas) game).shiftX;
            cardOffsets[i * 2 + 1] += ((BaseCanvas) game).shiftY;
        }
    }

    /**
     * Without a layout it clears to black and places the seven cards 30 pixels apart at two-thirds
     * of the screen height. (screenWidth - 240) >> 1 centres a 240-pixel design, giving 40 on a
     * 320-pixel screen.
     */
    public void drawCards(Graphics g, boolean useLayout) {
        if (!useLayout) {
            g.setColor(0);
            g.fillRect(0, 0, Viewport.screenWidth, Viewport.screenHeight);
            for (int i = 0; i < 7; i++) {
                int x = i * 30 + 10 + cardOffsets[i * 2] + (Viewport.screenWidth - 240 >> 1);
                int y = (Viewport.screenHeight / 3 * 2) + cardOffsets[i * 2 + 1];
                ((BaseCanvas) game).drawSpriteFrame(g, cardSprites, cardIds[i], x, y, 0);
            }
            return;
        }
        
        int[] layout = null;
        // Level select uses its own six positions; the menu and panel states use the seven menu
        // positions.
        if (state == 2 || state == 4 || state == 3 || state == 14 || state == 13 || state == 17) {
            layout = menuCardLayout;
        } else if (state == 11) {
            layout = levelCardLayout;
        }
      
        // levelCardLayout has six pairs, so level select draws only the first six of the seven cards.
        for (int i = 0; i < layout.length / 2; i++) {
            int x = layout[i * 2] + cardOffsets[i * 2] + (Viewport.screenWidth - 240 >> 1);
            int y = layout[i * 2 + 1] + cardOffsets[i * 2 + 1];
            ((BaseCanvas) game).drawSpriteFrame(g, cardSprites, cardIds[i], x, y, 0);
        }
    }

    /**
     * Enables event types 8, 2, 5 and 18, then clears the old regions and adds the ones for the
     * current state. Splash states take one full-screen region, menu states get the row clip, and
     * level select gets two tap regions.
     */
    public void setKeyMapping() {
        ((BaseCanvas) game).enableEvent((byte) 8);
        ((BaseCanvas) game).enableEvent((byte) 2);
        ((BaseCanvas) game).enableEvent((byte) 5);
        ((BaseCanvas) game).enableEvent((byte) 18);
        ((BaseCanvas) game).clearEvents();
        if (state == 8 || state == 9) {
            ((BaseCanvas) game).setPointerLocked(false);
            ((BaseCanvas) game).addRegion(0, 0, Viewport.screenWidth, Viewport.screenHeight, (byte) 8);
        } else if (state == 2 || state == 12) {
            setMenuClip();
        } else if (state == 11) {
            ((BaseCanvas) game).enableEvent((byte) 2);
            ((BaseCanvas) game).enableEvent((byte) 5);
            ((BaseCanvas) game).enableEvent((byte) 20);
            ((BaseCanvas) game).enableEvent((byte) 22);
            ((BaseCanvas) game).enableEvent((byte) 21);
            ((BaseCanvas) game).enableEvent((byte) 18);
            ((BaseCanvas) game).setPointerLocked(false);
            // Each tap region is three sprite sizes square, starting one sprite width to the left
            // and one height above the sprite. A 20-pixel sprite at srcX 10 gives a region from
            // -10 that is 60 wide.
            int scale = 3;
            int w = sprites[15].width * scale;
            int pad = sprites[15].width;
            int h = sprites[15].height * scale;
            int vPad = sprites[15].height;
            int y = background[0].height - Viewport.screenHeight + sprites[15].srcY - vPad;
            ((BaseCanvas) game).addRegion(sprites[15].srcX - pad, y, w, h, (byte) 2);
            ((BaseCanvas) game).addRegion(sprites[17].srcX - pad, y, w, h, (byte) 5);
        }
    }

    /**
     * Enables the level-select event types, locks the pointer and clips to the full width, leaving
     * out the bottom 35 pixels.
     */
    public void setFullClip() {
        ((BaseCanvas) game).clearEvents();
        ((BaseCanvas) game).enableEvent((byte) 2);
        ((BaseCanvas) game).enableEvent((byte) 5);
        ((BaseCanvas) game).enableEvent((byte) 20);
        ((BaseCanvas) game).enableEvent((byte) 22);
        ((BaseCanvas) game).enableEvent((byte) 21);
        ((BaseCanvas) game).enableEvent((byte) 18);
        ((BaseCanvas) game).setPointerLocked(true);
        int x = 0;
        int y = 0;
        int w = Viewport.screenWidth;
        int h = Viewport.screenHeight - 35;
        // setClipRect is called only when the rectangle differs from the one last sent.
        if (x != clipX || y != clipY || w != clipW || h != clipH) {
            clipX = x;
            clipY = y;
            clipW = w;
            clipH = h;
            ((BaseCanvas) game).setClipRect(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * Clips input to the visible menu rows, starting 5 pixels above the first row. Its height of
     * visibleCount * (rowHeight + 20) is the height handleTouch divides by to find a row.
     */
    public void setMenuClip() {
        ((BaseCanvas) game).clearEvents();
        ((BaseCanvas) game).setPointerLocked(true);
        int x = menuX + menuPadX;
        int y = menuY + menuPadY - 5;
        int w = rowWidth;
        int h = visibleCount * (game.rowHeight + 20);
        if (x != clipX || y != clipY || w != clipW || h != clipH) {
            clipX = x;
            clipY = y;
            clipW = w;
            clipH = h;
            ((BaseCanvas) game).setClipRect(clipX, clipY, clipW, clipH);
        }
    }

    public void handleTouch() {
        int pointerY = ((BaseCanvas) game).getPointerY();
        ((BaseCanvas) game).clearEvents();
        // Maps the pointer to a row of the clip rectangle, counted from the first visible entry.
        // With 4 visible rows, clipH 200 and a touch 120 pixels below clipY, the row is 480 / 200
        // = 2. Tapping the row already selected acts as select key 16.
        int slot = firstVisible + (visibleCount * (pointerY - clipY)) / clipH;
        // Slots outside the model's current group are ignored.
        if (slot >= 0 && slot < model.groupSize) {
            if (model.cursor == slot) {
                handleKey(16);
            } else {
                model.setCursor(slot);
            }
        }
    }

    /**
     * Passing -1 makes the next handleDrag take the current pointer y as its origin.
     */
    public void setDragOrigin(int y) {
        dragOrigin = y;
    }

    /**
     * Turns vertical drags into key steps. Each move of more than 15 pixels sends one press and
     * release and a key to handleKey, then moves the origin to the pointer, so a long drag gives
     * one step per 16 or more pixels. From origin 100, a pointer at 118 has a delta of 18 and
     * sends key 1.
     */
    public void handleDrag() {
        int pointerY = ((BaseCanvas) game).getPointerY();
        MainCanvas.lastDragY = pointerY;
        if (dragOrigin == -1) {
            dragOrigin = pointerY;
        }
        int delta = pointerY - dragOrigin;
        MainCanvas.lastDragDelta = delta;
        if (delta > 15) {
            ((BaseCanvas) game).pressKey((byte) 1);
            ((BaseCanvas) game).releaseKey((byte) 1);
            handleKey(1);
            dragOrigin = pointerY;
        } else {
            if (delta < -15) {
                ((BaseCanvas) game).pressKey((byte) 6);
                ((BaseCanvas) game).releaseKey((byte) 6);
                handleKey(2);
                dragOrigin = pointerY;
            }
        }
    }
}

/*
 * Builds a level from a sequential data stream in small steps, then updates and draws it through a
 * grid of 240-unit cells. The owner calls runLoadStep repeatedly, and each call does the work for
 * the current loadStep and then advances it. Resources load first, step 6 opens the level data for
 * levelCode, steps 7 to 22 read it in a fixed order that matches the stream layout, and step 23
 * closes it. Every loaded item is filed into the cells it touches, through getOrCreateCell for a
 * point or findCellsInRect for a rectangle. During play, updateVisibleArea selects up to nine
 * cells around a point, the update, trigger and draw passes work on those cells, and
 * updateSpriteLinks hands nearby collision shapes to each player. Player positions and the limit
 * rectangle are fixed-point values with 12 fractional bits, while stored items use plain world
 * units.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelLoader
{

    /**
     * No data is read here; loading happens through runLoadStep starting from step 0, which only
     * advances the counter. assetStore is the MainCanvas instance that steps 3 and 4 load
     * animations into.
     */
    public LevelLoader(GameCallback view, int levelCode, Vector players, int colorIndex)
    {
        loadStep = 0;
        activeSprites = new Vector();
        activeShapes = new Vector();
        lastTriggerTime = 0L;
        this.view = view;
        this.players = players;
        this.colorIndex = colorIndex;
        this.levelCode = levelCode;
        loadStep = 0;
        assetStore = MainCanvas.getInstance();
        MainCanvas.totalTimeMs = 0L;
        if(this.levelCode == 25600)
            MainCanvas.touchEnabled = true;
    }

    public static int getVersion()
    {
        return 25;
    }

    /**
     * Performs one loading step per call and then advances loadStep, whether or not the step did
     * any work; step 0 and any step past 23 fall to the default branch and only count up. Steps 7
     * to 22 read straight on from the stream opened in step 6, so swapping two of them would make
     * each read the other's bytes. Several steps also depend on earlier ones: cells from step 7,
     * tileImage from step 1, chaserFrames from step 2, and pathFrames and backgroundColor from
     * step 5.
     */
    public void runLoadStep()
    {
        switch(loadStep)
        {
        default:
            break;

        case 23: // '\027'
        {
            // Runs after the last read: the scratch buffer is only used by findCells during
            // loading, and the stream is closed here.
            queryBuffer = null;
            FixedMath.closeData();
        }
        break;

        case 2: // '\002'
        {
            // chaserFrames must be loaded before step 12, whose chasers are built from it.
            chaserFrames = ResourcePack.loadSprites(2071);
        }
        break;

        case 19: // '\023'
        {
            resetCells();
            // Each indicator goes into the cell under its position, which is created if the slot
            // is still empty; updateSpriteLinks later hands indicator bounds to nearby players.
            int indicatorCount = FixedMath.readByte();
            for(; indicatorCount-- > 0;)
            {
                short x = FixedMath.readShort();
                short y = FixedMath.readShort();
                int indicatorData = FixedMath.readInt();
                Indicator indicator = new Indicator(x, y, indicatorData);
                getOrCreateCell(x, y).addIndicator(indicator);
            }
        }
        break;

        case 16: // '\020'
        {
            // Steps 16 and 17 read gates and trains with the same record layout, through
            // loadBridgeGroup.
            loadBridgeGroup(6);
        }
        break;

        case 17: // '\021'
        {
            loadBridgeGroup(7);
        }
        break;

        case 14: // '\016'
        {
            // The bounds and the limit rectangle are shifted into fixed point (times 4096) so
            // checkTriggers can compare them with player positions directly; left 100 and width 50
            // give limitLeft 409600 and limitRight 614400. The start point stays in world units at
            // the bottom middle of the rectangle: left 100, width 50, top 20 and height 30 give a
            // start of (125, 50).
            boundLeft = FixedMath.readShort() << 12;
            boundTop = FixedMath.readShort() << 12;
            short left = FixedMath.readShort();
            short top = FixedMath.readShort();
            short width = FixedMath.readShort();
            short height = FixedMath.readShort();
            limitLeft = left << 12;
            limitTop = top << 12;
            limitRight = (width << 12) + limitLeft;
            limitBottom = (height << 12) + limitTop;
            startX = left + width / 2;
            startY = top + height;
        }
        break;

        case 12: // '\f'
        {
            loadMarkers(4);
        }
        break;

        case 6: // '\006'
        {
            // Reads the level header; the first short is skipped. gridWidth, gridHeight and the
            // origin set here are used by every later cell lookup, so nothing that files items can
            // run before this step and step 7.
            FixedMath.openDataAt(levelCode);
            FixedMath.readShort();
            gridWidth = FixedMath.readByte();
            gridHeight = FixedMath.readByte();
            originX = FixedMath.readShort();
            originY = FixedMath.readShort();
        }
        break;

        case 7: // '\007'
        {
            // The grid is row-major, with cell (col, row) at col + row * gridWidth, each 240 units
            // square, measured from the origin. A zero byte leaves the slot null; getOrCreateCell
            // may still fill it later when an item lands there. For example, originX 0 and column
            // 2 give a cell starting at x 480.
            cells = new ObjectLayer[gridWidth * gridHeight];
            for(int row = 0; row < gridHeight; row++)
            {
                for(int col = 0; col < gridWidth; col++)
                {
                    byte cellValue = FixedMath.readByte();
                    if(cellValue != 0)
                    {
                        int x = originX + col * 240;
                        int y = originY + row * 240;
                        cells[col + row * gridWidth] = new ObjectLayer(view, x, y, 240, 240);
                        cells[col + row * gridWidth].readLayout(cellValue);
                    }
                }

            }

        }
        break;

        case 9: // '\t'
        {
            loadMarkers(0);
        }
        break;

        case 4: // '\004'
        {
            // These four transitions name resource 2053, whose animations step 3 has already
            // loaded; 2049 is loaded here just before its own transition.
            assetStore.startTransition(2, 2053, 2);
            assetStore.startTransition(3, 2053, 3);
            assetStore.startTransition(4, 2053, 4);
            assetStore.startTransition(5, 2053, 5);
            MainCanvas.creatureSprites = ResourcePack.loadSprites(2055);
            assetStore.loadAnimations(2049);
            assetStore.startTransition(93, 2049, 0);
        }
        break;

        case 8: // '\b'
        {
            // Each curve sprite is read, built and adjusted with the level's tile size. Its id
            // then goes into the table for its mode in every cell its key-point box reaches: mode
            // 0 into tableA, drawn by visitBaseSprites; mode 2 into tableB and mode 1 into tableC,
            // both drawn by visitOverlaySprites and the only modes tryActivate acts on. Sprites of
            // any other mode stay in sprites but are listed in no cell.
            int tileSize = getTileSize();
            short spriteCount = FixedMath.readShort();
            sprites = new CurveShape[spriteCount];
            for(int i = 0; i < spriteCount; i++)
            {
                sprites[i] = new CurveShape(view, i);
                CurveShape sprite = sprites[i];
                sprite.readFrom();
                sprite.build(255);
                sprite.applyBrightness(tileSize);
                int count = findCells(sprite.keyPoints, queryBuffer);
                for(int j = 0; j < count; j++)
                {
                    ObjectLayer cell = queryBuffer[j];
                    if(sprite.mode == 0)
                    {
                        cell.tableA[cell.countA] = (short)i;
                        cell.countA++;
                    } else
                    if(sprite.mode == 2)
                    {
                        cell.tableB[cell.countB] = (short)i;
                        cell.countB++;
                    } else
                    if(sprite.mode == 1)
                    {
                        cell.tableC[cell.countC] = (short)i;
                        cell.countC++;
                    }
                }

                // keyPoints is only needed for the placement above, so it is dropped once the
                // sprite has been filed.
                sprite.keyPoints = null;
            }

        }
        break;

        case 21: // '\025'
        {
            resetCells();
            byte shapeCount = FixedMath.readByte();
            for(int j = 0; j < shapeCount; j++)
            {
                byte kind = FixedMath.readByte();
                int data = FixedMath.readInt();
                short centerX = FixedMath.readShort();
                short centerY = FixedMath.readShort();
                ShapeSprite shape;
                // Kind 12 shapes carry their own width and height; every other kind uses a fixed
                // size of 75 and has no size fields in the stream.
                if(kind == 12)
                {
                    short width = FixedMath.readShort();
                    short height = FixedMath.readShort();
                    shape = new ShapeSprite(view, centerX, centerY, width, height, data, kind);
                } else
                {
                    shape = new ShapeSprite(view, centerX, centerY, 75, data, kind);
                }
                shape.chooseShape();
                // A shape is added to every cell its bounds overlap, so one shape may sit in
                // several cells.
                int cellCount = findCells(shape.getBounds(), queryBuffer);
                for(int k = 0; k < cellCount; k++)
                    queryBuffer[k].addShapeSprite(shape);

            }

            // Halos follow in the same step. Each is darkened with the tile size and listed in
            // every cell its bounds overlap, and its bounds and cell count go to the debug output.
            resetCells();
            short count = FixedMath.readShort();
            for(int i = 0; i < count; i++)
            {
                short centerX = FixedMath.readShort();
                short centerY = FixedMath.readShort();
                short radius = FixedMath.readShort();
                int data = FixedMath.readInt();
                boolean isReverse = FixedMath.readByte() != 0;
                Halo halo = new Halo(centerX, centerY, radius, data, isReverse);
                halo.darken(getTileSize());
                int boundingRect[] = halo.getBounds();
                FixedMath.debug((new StringBuffer()).append("========================================").append(i).toString());
                FixedMath.debug((new StringBuffer()).append(boundingRect[0]).append(" ").append(boundingRect[1]).append(" ").append(boundingRect[2]).append(" ").append(boundingRect[3]).toString());
                int cellCount = findCells(boundingRect, queryBuffer);
                FixedMath.debug((new StringBuffer()).append("Segments: ").append(cellCount).toString());
                for(int k = 0; k < cellCount; k++)
                    queryBuffer[k].addHalo(halo);

            }

        }
        break;

        case 20: // '\024'
        {
            // Dials are built before filing and go into the cell under their position;
            // updateSpriteLinks later hands their edges to nearby players.
            resetCells();
            int dialCount = FixedMath.readByte();
            for(; dialCount-- > 0;)
            {
                short x = FixedMath.readShort();
                short y = FixedMath.readShort();
                byte angle = FixedMath.readByte();
                Dial dial = new Dial(x, y, angle);
                dial.build();
                getOrCreateCell(x, y).addDial(dial);
            }
        }
        break;

        case 18: // '\022'
        {
            // A wall is filed only in the cell under its center, so a wall spanning several cells
            // is listed in just one of them.
            resetCells();
            for(int wallCount = FixedMath.readByte(); wallCount-- > 0;)
            {
                short left = FixedMath.readShort();
                short top = FixedMath.readShort();
                short width = FixedMath.readShort();
                short height = FixedMath.readShort();
                int data = FixedMath.readInt();
                Wall wall = new Wall(left, top, left + width, top + height, data);
                getOrCreateCell(left + width / 2, top + height / 2).addWall(wall);
            }

            // Spinners follow in the same step. The byte between data and speed is read and
            // discarded to keep the stream aligned, and every spinner receives the backgroundColor
            // chosen in step 5.
            resetCells();
            for(int count = FixedMath.readByte(); count-- > 0;)
            {
                short x = FixedMath.readShort();
                short y = FixedMath.readShort();
                byte radius = FixedMath.readByte();
                int data = FixedMath.readInt();
                FixedMath.readByte();
                byte speed = FixedMath.readByte();
                Spinner spinner = new Spinner(x, y, radius, data, backgroundColor, speed);
                getOrCreateCell(x, y).addSpinner(spinner);
            }

        }
        break;

        case 13: // '\r'
        {
            // Creatures are read before props, and props are built with tileImage from step 1.
            loadMarkers(3);
            loadMarkers(5);
        }
        break;

        case 10: // '\n'
        {
            // Group 1 also sets pendingCount to its number of positions inside loadMarkers.
            loadMarkers(1);
        }
        break;

        case 11: // '\013'
        {
            loadMarkers(2);
        }
        break;

        case 5: // '\005'
        {
            // A colorIndex outside 0 to 4 leaves pathFrames null and backgroundColor 0.
            switch(colorIndex)
            {
            case 0: // '\0'
                pathFrames = ResourcePack.loadSpritesWithData(2072, ResourcePack.getBytes(2095));
                backgroundColor = 0xff8c00;
                break;

            case 1: // '\001'
                pathFrames = ResourcePack.loadSpritesWithData(2072, ResourcePack.getBytes(2094));
                backgroundColor = 0x7cc402;
                break;

            case 2: // '\002'
                pathFrames = ResourcePack.loadSpritesWithData(2072, ResourcePack.getBytes(2097));
                backgroundColor = 0;
                break;

            case 3: // '\003'
                pathFrames = ResourcePack.loadSpritesWithData(2072, ResourcePack.getBytes(2096));
                backgroundColor = 0xc60203;
                break;

            case 4: // '\004'
                pathFrames = ResourcePack.loadSpritesWithData(2072, ResourcePack.getBytes(2093));
                backgroundColor = 0x47232a;
                break;
            }
        }
        break;

        case 3: // '\003'
        {
            assetStore.loadAnimations(2053);
            assetStore.startTransition(0, 2053, 0);
            assetStore.startTransition(1, 2053, 1);
        }
        break;

        case 15: // '\017'
        {
            // objectCount is kept because updateInteractions loops up to it, while updateObjects
            // uses the array length instead.
            objectCount = FixedMath.readByte();
            objects = new RacePath[objectCount];
            resetCells();
            for(int i = 0; i < objectCount; i++)
            {
                short left = FixedMath.readShort();
                short top = FixedMath.readShort();
                short width = FixedMath.readShort();
                short height = FixedMath.readShort();
                // RacePath is built from pathFrames, so step 5 must come before this step. Each
                // path is listed in every cell its rectangle overlaps.
                objects[i] = new RacePath(pathFrames, view);
                objects[i].load();
                int j = findCellsInRect(left, top, width, height, queryBuffer);
                for(int k = 0; k < j; k++)
                    queryBuffer[k].addPathId(i);

            }

        }
        break;

        case 1: // '\001'
            // Loaded first because props created in step 13 are built with this image.
            tileImage = ResourcePack.getImage(2078);
            break;

        case 22: // '\026'
        {
            resetCells();
            // Four hotspot groups follow in a fixed order. Message hotspots carry one extra byte,
            // and kind 2 hotspots are listed in every cell their rectangle overlaps, while
            // message, kind 3 and kind 4 hotspots go only to the cell under their center.
            byte messageCount = FixedMath.readByte();
            for(int i = 0; i < messageCount; i++)
            {
                short left = FixedMath.readShort();
                short top = FixedMath.readShort();
                short width = FixedMath.readShort();
                short height = FixedMath.readShort();
                MessageHotspot mh = new MessageHotspot(left, top, width, height, FixedMath.readByte());
                getOrCreateCell(left + width / 2, top + height / 2).addHotspot(mh);
            }

            byte elevatorCount = FixedMath.readByte();
            for(int i = 0; i < elevatorCount; i++)
            {
                short left = FixedMath.readShort();
                short top = FixedMath.readShort();
                short width = FixedMath.readShort();
                short height = FixedMath.readShort();
                Hotspot h = new Hotspot(left, top, width, height, 2);
                int j = findCellsInRect(left, top, width, height, queryBuffer);
                for(int k = 0; k < j; k++)
                    queryBuffer[k].addHotspot(h);

            }

            // Kind 3 hotspots are bound to players by checkTriggers.
            byte checkpointCount = FixedMath.readByte();
            for(int i = 0; i < checkpointCount; i++)
            {
                short left = FixedMath.readShort();
                short top = FixedMath.readShort();
                short width = FixedMath.readShort();
                short height = FixedMath.readShort();
                Hotspot h = new Hotspot(left, top, width, height, 3);
                getOrCreateCell(left + width / 2, top + height / 2).addHotspot(h);
            }

            // Kind 4 hotspots freeze players on contact in checkTriggers.
            byte obstacleCount = FixedMath.readByte();
            for(int i = 0; i < obstacleCount; i++)
            {
                short left = FixedMath.readShort();
                short top = FixedMath.readShort();
                short width = FixedMath.readShort();
                short height = FixedMath.readShort();
                Hotspot h = new Hotspot(left, top, width, height, 4);
                getOrCreateCell(left + width / 2, top + height / 2).addHotspot(h);
            }

        }
        break;
        }
        // Runs after every branch, including the default, so each call moves on exactly one step.
        loadStep++;
    }

    /**
     * Drops everything loading built so it can be collected. Race paths, gates, trains and curve
     * sprites get their own release or reset call before being cleared, then cells are cleared.
     * The arrays' lengths are read directly, so this is meant to be called once loading has
     * finished; gates is the only array tested for null.
     */
    public void release()
    {
        activeSprites.removeAllElements();
        players = null;
        for(int i = 0; i < objects.length; i++)
        {
            objects[i].release();
            objects[i] = null;
        }

        objects = null;
        for(int i = 0; i < bridges.length; i++)
        {
            bridges[i].reset();
            bridges[i] = null;
        }

        bridges = null;
        for(int i = 0; i < platforms.length; i++)
        {
            platforms[i].reset();
            platforms[i] = null;
        }

        platforms = null;
        if(gates != null)
        {
            for(int i = 0; i < gates.length; i++)
                gates[i] = null;

            gates = null;
        }
        for(int i = 0; i < sprites.length; i++)
        {
            sprites[i].releaseBuffers();
            sprites[i] = null;
        }

        sprites = null;
        for(int i = 0; i < cells.length; i++)
            if(cells[i] != null)
            {
                cells[i].clear();
                cells[i] = null;
            }

        cells = null;
        tileImage = null;
        FixedMath.nullAll(chaserFrames);
        chaserFrames = null;
        FixedMath.nullAll(pathFrames);
        pathFrames = null;
    }

    /**
     * Mode 2 sprites tick only when at least 200 ms have passed since the last trigger and the
     * fixed-point square of velY exceeds 150. For example, 787 gives 619369 >> 12 = 151, which
     * passes, while 786 gives 150, which does not. Mode 1 sprites are marked finished and queued
     * once in activeSprites.
     */
    public boolean tryActivate(int id, int velX, int velY)
    {
        CurveShape sprite = sprites[id];
        if(sprite.mode == 2)
        {
            if(System.currentTimeMillis() - lastTriggerTime > 200L && (velY * velY >> 12) > 150)
            {
                lastTriggerTime = System.currentTimeMillis();
                return sprite.tick();
            }
        } else
        if(sprite.mode == 1)
        {
            sprite.finished = true;
            if(!activeSprites.contains(sprite))
                activeSprites.addElement(sprite);
        }
        return false;
    }

    /**
     * -1 stands for no sprite and returns false; otherwise the answer is true only for modes 1 and
     * 2, the two modes tryActivate acts on.
     */
    public boolean isInteractive(int i)
    {
        if(i == -1)
            return false;
        CurveShape sprite = sprites[i];
        if(sprite.mode != 2 && sprite.mode != 1)
            return false;
        else
            return true;
    }

    public void removeFromCells(Prop prop)
    {
        ObjectLayer cells[] = this.cells;
        int count = 0;
        for(int i = 0; i < count; i++)
            cells[i].removeProp(prop);

    }

    /**
     * Takes a point in world units and fills visibleCells with the existing cells of the 3x3 block
     * around it. The count goes to visibleCellCount, which every update, trigger and draw pass
     * uses. The block's range is also recorded for tickCells.
     */
    public void updateVisibleArea(int i, int j)
    {
        visibleCellCount = collectCellsAround(i, j, visibleCells, true);
    }

    /**
     * The block is the cell containing the point plus one neighbour on each side, clipped to the
     * grid, so it has at most nine slots and fewer at the edges. Null slots are skipped, and the
     * rest of the output array is cleared so no stale cells remain. For example, gridWidth 4 and
     * gridHeight 3 with the point in column 0, row 2 give columns 0 to 1 and rows 1 to 2, at most
     * four cells.
     */
    private int collectCellsAround(int i, int j, ObjectLayer[] objectLayers, boolean markVisible)
    {
        int firstCol = (i - originX) / 240;
        int firstRow = (j - originY) / 240;
        int cols = gridWidth;
        int rows = gridHeight;
        int leftCol = firstCol - 1;
        int rightCol = firstCol + 1;
        int topRow = firstRow - 1;
        int bottomRow = firstRow + 1;
        if(leftCol < 0)
            leftCol = 0;
        if(rightCol >= cols)
            rightCol = cols - 1;
        if(topRow < 0)
            topRow = 0;
        if(bottomRow >= rows)
            bottomRow = rows - 1;
        // Only the visible-area call records this range. tickCells uses it later to decide which
        // active shapes still overlap a visible cell.
        if(markVisible)
        {
            minCol = leftCol;
            maxCol = rightCol;
            minRow = topRow;
            maxRow = bottomRow;
        }
        int count = 0;
        ObjectLayer cells[] = this.cells;
        for(int r = topRow; r <= bottomRow; r++)
        {
            for(int c = leftCol; c <= rightCol; c++)
            {
                int idx = r * cols + c;
                if(cells[idx] != null)
                    objectLayers[count++] = cells[idx];
            }

        }

        for(int r = count; r < objectLayers.length; r++)
            objectLayers[r] = null;

        return count;
    }

    /**
     * For each player, the fixed-point position is shifted down to world units, the cells around
     * it are gathered into nearCells, and their collision shapes are added to the player: curve
     * sprites from all three tables, dial edges and indicator bounds. Curve sprites are added once
     * per stamp, but dial and indicator shapes are added for each near cell that holds them.
     * frameId should differ between calls, or the stamps block sprites from being linked again.
     */
    public void updateSpriteLinks(int frameId)
    {
        Vector players = this.players;
        int playerCount = players.size();
        for(int p = 0; p < playerCount; p++)
        {
            Character player = (Character)players.elementAt(p);
            ObjectLayer near[] = nearCells;
            int nearCount = collectCellsAround(player.posX >> 12, player.posY >> 12, near, false);
            for(int n = 0; n < nearCount; n++)
            {
                ObjectLayer cell = near[n];
                // the stamp packs the player index into the top bits so each sprite is linked once per player and frame
                linkSpritesTo(cell.tableA, frameId | p << 27, player);
                linkSpritesTo(cell.tableB, frameId | p << 27, player);
                linkSpritesTo(cell.tableC, frameId | p << 27, player);
                if(cell.dials != null)
                {
                    for(int s = 0; s < cell.dials.length; s++)
                        player.addShape(cell.dials[s].getEdges());

                }
                if(cell.indicators != null)
                {
                    for(int s = 0; s < cell.indicators.length; s++)
                        player.addShape(cell.indicators[s].getBounds());

                }
            }

        }

    }

    /**
     * Adds each sprite's vertex data as a collider for the player at most once per stamp; linkStamp
     * stores the last stamp. frameId must fit in the low 27 bits or it collides with the player
     * index. For example, frameId 5 for player 1 gives 0x08000005. Finished sprites are skipped
     * until pruneSprites clears the flag.
     */
    private void linkSpritesTo(short[] ids, int stamp, Character player)
    {
        CurveShape[] sprites = this.sprites;
        if(ids == null)
            return;
        for(int i = 0; i < ids.length; i++)
        {
            CurveShape sprite = sprites[ids[i]];
            if(sprite.linkStamp == stamp || sprite.finished)
                continue;
            sprite.linkStamp = stamp;
            player.addShape(sprite.getVertexData());
        }

    }

    /**
     * Runs collision checks for each player against each visible cell, keeping that player in
     * currentPlayer during the check. Every race path is then given the full player list, but
     * tryTrigger is called only when exactly one player is present.
     */
    public void updateInteractions()
    {
        Vector players = this.players;
        ObjectLayer cells[] = this.visibleCells;
        int cellCount = this.visibleCellCount;
        for(int c = 0; c < cellCount; c++)
        {
            ObjectLayer cell = cells[c];
            for(int p = 0; p < players.size(); p++)
            {
                currentPlayer = (Character)players.elementAt(p);
                cell.checkCollisions(currentPlayer);
            }

        }

        for(int i = 0; i < objectCount; i++)
        {
            RacePath object = objects[i];
            object.setObjects(players);
            if(players.size() == 1)
            {
                for(int p = 0; p < players.size(); p++)
                {
                    currentPlayer = (Character)players.elementAt(p);
                    object.tryTrigger(currentPlayer);
                }

            }
        }

    }

    /**
     * Advances each visible cell by i and moves chasers between cells. Any shape of a visible cell
     * whose bounds overlap that cell is added to activeShapes. updateVisibleArea is expected to
     * have run first, so that visibleCells and the stored range describe the same area.
     */
    public void tickCells(int i)
    {
        ObjectLayer cells[] = this.visibleCells;
        int cellCount = this.visibleCellCount;
        for(int j = 0; j < cellCount; j++)
        {
            ObjectLayer cell = cells[j];
            cell.updateAll(i);
            if(cell.dynamicItems != null)
            {
                for(int k = cell.dynamicItems.size(); k-- > 0;)
                {
                    // Each chaser is removed and re-added to the cell under its current position,
                    // so it follows its movement across cells. State 6 drops it entirely. The
                    // walk runs from the end, as one re-added to this cell goes to the end.
                    Chaser creature = (Chaser)cell.dynamicItems.elementAt(k);
                    int lastX = creature.x;
                    int lastY = creature.y;
                    cell.removeDynamic(creature);
                    if(creature.getState() != 6)
                    {
                        // Chaser positions are fixed point, so the shift gives world units for the
                        // cell lookup.
                        ObjectLayer newCell = getOrCreateCell(lastX >> 12, lastY >> 12);
                        newCell.addDynamic(creature);
                    }
                }

            }
            ShapeSprite shapes[] = cell.shapeSprites;
            if(shapes != null)
            {
                for(int s = 0; s < shapes.length; s++)
                {
                    int bounds[] = shapes[s].getBounds();
                    // The contains check keeps a shape listed once even when several visible cells
                    // hold it.
                    if(cell.overlaps(bounds[0], bounds[1], bounds[2], bounds[3]) && !activeShapes.contains(shapes[s]))
                        activeShapes.addElement(shapes[s]);
                }

            }
        }

        // Objects, bridges and platforms update before sprite pruning, and shapes are pruned
        // last against the range stored by updateVisibleArea.
        updateObjects(i);
        updateBridgesAndPlatforms(i);
        pruneSprites(i);
        for(int j = 0; j < activeShapes.size(); j++)
        {
            ShapeSprite shape = (ShapeSprite)activeShapes.elementAt(j);
            boolean found = false;
            for(int row = minRow; row <= maxRow; row++)
            {
                for(int col = minCol; col <= maxCol; col++)
                {
                    int idx = row * gridWidth + col;
                    int bounds[] = shape.getBounds();
                    if(this.cells[idx] != null && this.cells[idx].overlaps(bounds[0], bounds[1], bounds[2], bounds[3]))
                        found = true;
                }

            }

            // A shape leaves the active list once no cell in the last visible range overlaps it.
            if(!found)
                activeShapes.removeElement(shape);
        }

    }

    /**
     * Draws the mode 0 sprites listed in tableA of each visible cell. The draw call takes the
     * window height before the origin and width.
     */
    public void visitBaseSprites(RenderTarget target, int winX, int winY, int winW, int winH)
    {
        CurveShape sprites[] = this.sprites;
        ObjectLayer cells[] = visibleCells;
        int count = visibleCellCount;
        for(int c = 0; c < count; c++)
        {
            short ids[] = cells[c].tableA;
            if(ids != null)
            {
                for(int i = 0; i < ids.length; i++)
                    sprites[ids[i]].draw(target, winH, winX, winY, winW);

            }
        }

    }

    /**
     * Draws tableC (mode 1) before tableB (mode 2) in each cell, so within a cell mode 2 sprites
     * are painted over mode 1 sprites.
     */
    public void visitOverlaySprites(RenderTarget target, int winX, int winY, int winW, int winH)
    {
        CurveShape sprites[] = this.sprites;
        ObjectLayer cells[] = visibleCells;
        int count = visibleCellCount;
        for(int c = 0; c < count; c++)
        {
            ObjectLayer cell = cells[c];
            short ids[] = cell.tableC;
            if(ids != null)
            {
                for(int i = 0; i < ids.length; i++)
                    sprites[ids[i]].draw(target, winH, winX, winY, winW);

            }
            if(cell.tableB != null)
            {
                ids = cell.tableB;
                for(int i = 0; i < ids.length; i++)
                    sprites[ids[i]].draw(target, winH, winX, winY, winW);

            }
        }

    }

    /**
     * Draws the shapes gathered by tickCells rather than those of visibleCells, so a shape keeps
     * being drawn while any cell in the last visible range overlaps it.
     */
    public void drawShapes(Graphics graphics, int originX, int originY, int viewW, int viewH)
    {
        for(int i = 0; i < activeShapes.size(); i++)
        {
            ShapeSprite shape = (ShapeSprite)activeShapes.elementAt(i);
            if(shape != null)
                shape.draw(graphics, originX, originY, viewW, viewH);
        }

    }

    /**
     * After each visible cell's own layers, gates and then trains listed by id in that cell are
     * drawn from bridges and platforms; loadBridgeGroup stored these ids.
     */
    public void drawLayer1(Graphics graphics, int winX, int winY, int winW, int winH)
    {
        ObjectLayer cells[] = visibleCells;
        int count = visibleCellCount;
        for(int c = 0; c < count; c++)
        {
            ObjectLayer cell = cells[c];
            cell.paintLayers(graphics, winX, winY, winW, winH);
            short ids[] = cell.gateIds;
            if(ids != null)
            {
                for(int i = 0; i < ids.length; i++)
                    bridges[ids[i]].drawGate(graphics, winX, winY, winH);

            }
            ids = cell.trainIds;
            if(ids != null)
            {
                for(int i = 0; i < ids.length; i++)
                    platforms[ids[i]].draw(graphics, winX, winY, winH);

            }
        }

    }

    public void drawBackground(Graphics graphics, int winX, int winY, int winW, int winH)
    {
        ObjectLayer cells[] = visibleCells;
        int count = visibleCellCount;
        for(int c = 0; c < count; c++)
            cells[c].paintFront(graphics, winX, winY, winW);

    }

    public void drawForeground(Graphics graphics, int winX, int winY, int winW, int winH)
    {
        ObjectLayer cells[] = visibleCells;
        int count = visibleCellCount;
        for(int c = 0; c < count; c++)
            cells[c].paintBack(graphics, winX, winY, winW);

    }

    public void drawShadows(Graphics graphics, int winX, int winY, int winW, int winH)
    {
        ObjectLayer cells[] = visibleCells;
        int count = visibleCellCount;
        for(int c = 0; c < count; c++)
            cells[c].paintSpinners(graphics, winX, winY, winW);

    }

    public void visitTrees(RenderTarget target, int winX, int winY, int winW, int winH)
    {
        ObjectLayer cells[] = visibleCells;
        int count = visibleCellCount;
        for(int c = 0; c < count; c++)
            cells[c].paintTrees(target, winX, winY, winW);

    }

    /**
     * Race paths are drawn by the ids step 15 stored in each visible cell, followed by that cell's
     * dials.
     */
    public void drawObjects(Graphics graphics, int winX, int winY, int winW, int winH)
    {
        ObjectLayer cells[] = visibleCells;
        int count = visibleCellCount;
        for(int c = 0; c < count; c++)
        {
            ObjectLayer cell = cells[c];
            short ids[] = cell.pathIds;
            if(ids != null)
            {
                for(int i = 0; i < cell.pathIds.length; i++)
                    objects[ids[i]].draw(graphics, winX, winY, winW, winH);

            }
            cell.paintDials(graphics, winX, winY, winW);
        }

    }

    public void drawTop(Graphics graphics, int winX, int winY, int winW, int winH)
    {
        ObjectLayer cells[] = visibleCells;
        int count = visibleCellCount;
        for(int c = 0; c < count; c++)
            cells[c].paintDynamic(graphics, winX, winY, winW);

    }

    /**
     * players[0] is the main player: when its fixed-point position lies strictly inside the limit
     * rectangle from step 14, the view is told the level is complete. Every player is then
     * unfrozen and loses its observer, and the hotspots of the visible cells set these again. A
     * freeze or observer therefore lasts only while a hotspot keeps reapplying it on each call.
     */
    public void checkTriggers(int touchMode)
    {
        Vector players = this.players;
        Character mainPlayer = (Character)players.elementAt(0);
        int px = mainPlayer.posX;
        int py = mainPlayer.posY;
        if(px > limitLeft && px < limitRight && py > limitTop && py < limitBottom)
            view.setLevelComplete(true);
        ObjectLayer cells[] = visibleCells;
        int count = visibleCellCount;
        int index = 0;
        do
        {
            if(index >= players.size())
                break;
            Character player = (Character)players.elementAt(index);
            player.unfreeze();
            player.setObserver(null);
            index++;
        } while(true);
        index = 0;

        do
        {
            if(index >= count)
                break;
            ObjectLayer cell = cells[index];
            if(cell.hotspots != null)
            {
                Hotspot hotspots[] = cell.hotspots;
                int slot = 0;
                do
                {
                    if(slot >= hotspots.length)
                        break;
                    Hotspot hotspot = hotspots[slot];
                    if(hotspot != null)
                        if(hotspot.getKind() == 1)
                        {
                            // Kind 1 reacts only to the main player, using hitTest mode 0, and
                            // only while the hotspot is not visited; the hotspot is cast to
                            // MessageHotspot for the view.
                            if(hotspot.hitTest(mainPlayer, 0) && !hotspot.isVisited())
                            {
                                MessageHotspot message = (MessageHotspot)hotspot;
                                view.showMessage(message);
                            }
                        } else
                        if(hotspot.getKind() == 2)
                        {
                            // Kind 2 sets the touching player's observer to the hotspot; the next
                            // call clears it again before the hotspots are checked.
                            for(int p = 0; p < players.size(); p++)
                            {
                                Character player = (Character)players.elementAt(p);
                                if(hotspot.hitTest(player, 0))
                                    player.setObserver(hotspot);
                            }

                        } else
                        if(hotspot.getKind() == 3)
                        {
                            // Kind 3 uses hitTest mode 1 and binds the hotspot to each touching
                            // player through the view.
                            for(int p = 0; p < players.size(); p++)
                            {
                                Character player = (Character)players.elementAt(p);
                                if(hotspot.hitTest(player, 1))
                                    view.bind(hotspot, player);
                            }

                        } else
                        if(hotspot.getKind() == 4)
                        {
                            // Kind 4 unbinds the hotspot and freezes the touching player,
                            // overriding the unfreeze done above in the same call.
                            for(int p = 0; p < players.size(); p++)
                            {
                                Character player = (Character)players.elementAt(p);
                                if(hotspot.hitTest(player, 0))
                                {
                                    view.unbind(hotspot);
                                    player.freeze();
                                }
                            }

                        }
                    slot++;
                } while(true);
            }
            index++;
        } while(true);
    }

    /**
     * In world units, from step 14, like getStartY.
     */
    public int getStartX()
    {
        return startX;
    }

    public int getStartY()
    {
        return startY;
    }

    /**
     * Maps a world point to its 240-unit cell and, if the slot is null, creates an empty cell
     * aligned to the grid there. The point must lie inside the grid, because the index is used
     * directly. For example, originX 100 and x 650 give column 550 / 240 = 2 and a new cell
     * starting at x 580.
     */
    private ObjectLayer getOrCreateCell(int i, int j)
    {
        int cellX = (i - originX) / 240;
        int cellY = (j - originY) / 240;
        if(cells[cellY * gridWidth + cellX] == null)
            cells[cellX + cellY * gridWidth] = new ObjectLayer(view, originX + cellX * 240, originY + cellY * 240, 240, 240);
        return cells[cellY * gridWidth + cellX];
    }

    /**
     * Updates every race path, including those outside the visible cells.
     */
    private void updateObjects(int i)
    {
        RacePath objects[] = this.objects;
        for(int j = 0; j < objects.length; j++)
            objects[j].update(i);

    }

    /**
     * Trains receive an index offset by the number of gates, so gates and trains share one index
     * range; with 3 gates, train 0 is updated with index 3.
     */
    private void updateBridgesAndPlatforms(int i)
    {
        Gate bridges[] = this.bridges;
        Train platforms[] = this.platforms;
        for(int j = 0; j < bridges.length; j++)
            bridges[j].update(i, j);

        for(int j = 0; j < platforms.length; j++)
            platforms[j].update(i, j + bridges.length);

    }

    /**
     * A sprite stays in activeSprites while at least one player still intersects it. Once none
     * does, its finished flag is cleared, which lets linkSpritesTo hand it to players again, and
     * it is removed.
     */
    private void pruneSprites(int i)
    {
        Vector activeSprites = this.activeSprites;
        Vector players = this.players;
        int spriteCount = activeSprites.size();
        int playerCount = players.size();
        for(int s = 0; s < spriteCount; s++)
        {
            CurveShape sprite = (CurveShape)activeSprites.elementAt(s);
            boolean intersects = false;
            for(int j = 0; j < playerCount; j++)
            {
                Character playerObj = (Character)players.elementAt(j);
                if(sprite.intersects(playerObj))
                {
                    intersects = true;
                    break;
                }
            }

            if(!intersects)
            {
                sprite.finished = false;
                activeSprites.removeElement(sprite);
                // Lowering both the bound and the index makes the loop re-examine the element that
                // moved into the removed slot.
                spriteCount--;
                s--;
            }
        }

    }

    /**
     * Reads one group of positions, a short count first, and places the item type chosen by i into
     * the cell under each position: 0 trees, 1 markers (also setting pendingCount), 2 vehicles, 3
     * creatures with one extra byte each, 4 chasers and 5 props. Each position is either absolute
     * or part of a delta-coded run, and the count includes every position of a run.
     */
    private void loadMarkers(int i)
    {
        resetCells();
        short markerCount = FixedMath.readShort();
        int readMode = 1;
        int runLeft = 0;
        int lastX = 0;
        int lastY = 0;
        if(i == 1)
            pendingCount = markerCount;
        for(; markerCount > 0; markerCount--)
        {
            int px = 0;
            int py = 0;
            if(readMode == 1)
            {
                byte hi = FixedMath.readByte();
                // a set high bit starts a run of positions stored as byte deltas
                if((hi & 0x80) == 0)
                {
                    // With the high bit clear, x is this byte and the next one read as a 16-bit
                    // value, followed by a short y; for example, bytes 0x01 and 0x2C give x 300.
                    px = hi << 8 | FixedMath.readByte() & 0xff;
                    py = FixedMath.readShort();
                } else
                {
                    // The low seven bits give the run length, including this absolute first
                    // position; the remaining positions are signed byte steps from the previous
                    // one. For example, 0x83 gives a run of 3: one absolute position and then two
                    // deltas.
                    runLeft = hi & 0x7f;
                    px = FixedMath.readShort();
                    py = FixedMath.readShort();
                    lastX = px;
                    lastY = py;
                    runLeft--;
                    readMode = 2;
                }
            } else
            if(readMode == 2)
            {
                px = lastX + FixedMath.readByte();
                py = lastY + FixedMath.readByte();
                lastX = px;
                lastY = py;
                if(--runLeft == 0)
                    readMode = 1;
            }
            ObjectLayer cell = getOrCreateCell(px, py);
            if(i == 3)
            {
                // This byte sits after the position in the stream, so it is read only for group 3.
                byte extra = FixedMath.readByte();
                cell.addCreature(new Creature(px, py, extra));
                continue;
            }
            if(i == 1)
                cell.addMarker(new Marker(px, py));
            else
            if(i == 4)
                cell.addDynamic(new Chaser(px, py, chaserFrames));
            else
            if(i == 2)
            {
                cell.addVehicle(new Vehicle(px, py));
            } else
            {
                if(i == 0)
                {
                    cell.addTree(new Tree(px, py));
                    continue;
                }
                if(i == 5)
                    cell.addProp(new Prop(px, py, view, tileImage));
            }
        }

    }

    /**
     * Each record holds x1, y1 and y2. Group 6 builds Gates from all three, and group 7 builds
     * Trains from x1 and y1 only. The id is then added to every cell in x1's column, walking row
     * numbers down from y1's row to y2's row; if y2 lies in a later row than y1, no cell gets the
     * id. For example, originY 0, y1 500 and y2 100 list the id in rows 2, 1 and 0. The cells are
     * indexed directly, so each covered slot must already hold a cell.
     */
    private void loadBridgeGroup(int i)
    {
        byte count = FixedMath.readByte();
        resetCells();
        if(i == 6)
            bridges = new Gate[count];
        else
        if(i == 7)
            platforms = new Train[count];
        for(int j = 0; j < count; j++)
        {
            short x1 = FixedMath.readShort();
            short y1 = FixedMath.readShort();
            short y2 = FixedMath.readShort();
            if(i == 6)
                bridges[j] = new Gate(x1, y1, y2);
            else
            if(i == 7)
                platforms[j] = new Train(x1, y1);
            int baseCol = (x1 - originX) / 240;
            int rowTop = (y1 - originY) / 240;
            int rowBottom = (y2 - originY) / 240;
            for(int r = rowTop; r >= rowBottom; r--)
                if(i == 6)
                    cells[baseCol + r * gridWidth].addGateId(j);
                else
                if(i == 7)
                    cells[baseCol + r * gridWidth].addTrainId(j);

        }

    }

    /**
     * Calls resetIndex on every existing cell; each group of items filed from step 9 on is
     * preceded by this call.
     */
    private void resetCells()
    {
        for(int r = 0; r < gridHeight; r++)
        {
            for(int c = 0; c < gridWidth; c++)
                if(cells[c + r * gridWidth] != null)
                    cells[c + r * gridWidth].resetIndex();

        }

    }

    /**
     * The box is read as left, top, width and height, the order findCellsInRect expects.
     */
    private int findCells(int box[], ObjectLayer[] out)
    {
        return findCellsInRect(box[0], box[1], box[2], box[3], out);
    }

    /**
     * Lists the cells under a rectangle in world units into out, in row-major order, and returns
     * how many it found; grid positions without a cell are skipped. The right and bottom edges
     * are exclusive. For example, with originX 0, left 0 and width 240, x2 is 1 and then drops
     * to 0, so only one column is used.
     * out must hold every cell of the span, and queryBuffer holds 40.
     */
    private int findCellsInRect(int left, int top, int width, int height, ObjectLayer out[])
    {
        ObjectLayer cells[] = this.cells;
        int x1 = (left - originX) / 240;
        int x2 = (left - originX + width) / 240;
        int y1 = (top - originY) / 240;
        int y2 = (top - originY + height) / 240;
        if((left - originX + width) % 240 == 0)
            x2--;
        if((top - originY + height) % 240 == 0)
            y2--;
        int outIdx = 0;
        for(int row = y1; row <= y2; row++)
        {
            for(int col = x1; col <= x2; col++)
            {
                if(cells[col + row * gridWidth] != null)
                    out[outIdx++] = cells[col + row * gridWidth];
            }

        }

        return outIdx;
    }

    /**
     * Looks up levelCode in tileSizeTable, read as code and size pairs, and falls back to 256;
     * every size in the table is 256, so the result is 256 for any level.
     */
    private int getTileSize()
    {
        int tileSize = 256;
        for(int i = 0; i < tileSizeTable.length; i += 2)
        {
            if(levelCode != tileSizeTable[i])
                continue;
            tileSize = tileSizeTable[i + 1];
            break;
        }

        return tileSize;
    }

    public int getLevelCode()
    {
        return levelCode;
    }

    /**
     * The step runLoadStep performs next; past 23 it only counts up.
     */
    public int loadStep;
    /**
     * RGB colour set in step 5 from colorIndex and given to every spinner in step 18.
     */
    public int backgroundColor;
    public BaseCanvas assetStore;
    /**
     * Set to the player being processed in updateInteractions, and left holding the last one
     * afterwards.
     */
    public Character currentPlayer;
    public CurveShape sprites[];
    /**
     * Row-major grid of gridWidth by gridHeight slots; a null slot is a cell that has no content
     * yet.
     */
    public ObjectLayer cells[];
    /**
     * Nine slots hold the 3x3 block collectCellsAround can return; nearCells has the same size for
     * the same reason.
     */
    public ObjectLayer visibleCells[] = new ObjectLayer[9];
    public ObjectLayer nearCells[] = new ObjectLayer[9];
    /**
     * Used only while loading; step 23 sets it to null.
     */
    private ObjectLayer queryBuffer[] = new ObjectLayer[40];
    public Image tileImage;
    public int visibleCellCount;
    public int gridWidth;
    public int gridHeight;
    /**
     * World position of the grid's top-left corner, from step 6; every cell lookup subtracts it
     * before dividing by 240.
     */
    public int originX;
    public int originY;
    /**
     * Clipped cell range from the last updateVisibleArea call, used by tickCells to prune
     * activeShapes.
     */
    public int minCol;
    public int maxCol;
    public int minRow;
    public int maxRow;
    /**
     * Number of group 1 marker positions read in step 10.
     */
    public int pendingCount;
    public int objectCount;
    /**
     * Fixed-point values from step 14; the four limit fields form the rectangle checkTriggers
     * tests the main player against.
     */
    public int boundLeft;
    public int boundTop;
    public int limitLeft;
    public int limitTop;
    public int limitRight;
    public int limitBottom;
    public RacePath objects[];
    /**
     * Gates from step 16 and trains from step 17, addressed by the ids stored in cells.
     */
    public Gate bridges[];
    public Train platforms[];
    private GameCallback view;
    /**
     * Mode 1 sprites queued by tryActivate and kept until no player intersects them.
     */
    private Vector activeSprites;
    private Vector players;
    public MessageHotspot gates[];
    private int colorIndex;
    private int levelCode;
    private int startX;
    private int startY;
    /**
     * Pairs of level code and tile size read by getTileSize.
     */
    static final int tileSizeTable[] = {
        25600, 256, 21504, 256, 33792, 256, 29696, 256, 17408, 256, 
        26624, 256, 22528, 256, 34816, 256, 30720, 256, 18432, 256, 
        27648, 256, 23552, 256, 35840, 256, 31744, 256, 19456, 256, 
        28672, 256, 24576, 256, 36864, 256, 32768, 256, 20480, 256
    };
    /**
     * Shapes drawn by drawShapes; tickCells both fills and prunes this list.
     */
    public Vector activeShapes;
    private Sprite chaserFrames[];
    private Sprite pathFrames[];
    /**
     * Milliseconds of the last mode 2 trigger, shared by all sprites, so one trigger holds off
     * every mode 2 sprite for 200 ms.
     */
    private long lastTriggerTime;

}

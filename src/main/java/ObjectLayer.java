/*
 * Holds the objects of one rectangular level region in typed arrays and drives their update,
 * collision and painting. readLayout first sizes the arrays from the byte stream. The add methods
 * then fill them through one shared write index, so resetIndex must run before each array is
 * filled. Each frame, updateAll advances every object and checkCollisions tests a Character
 * against the slot arrays. Collision events go to the GameCallback listener, and the paint methods
 * draw each group. clear releases everything so the layer can be loaded again.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ObjectLayer {
    /**
     * Region bounds in the same units as the overlaps arguments; overlaps is their only reader
     * here.
     */
    private int originX;
    private int originY;
    private int width;
    private int height;

    /**
     * These three tables are sized by readLayout bits 1 and 2, and no add method here writes them.
     */
    public short[] tableA;
    public short[] tableB;
    public short[] tableC;
    public short[] pathIds;
    public short[] gateIds;
    public short[] trainIds;
    public int countA;
    public int countB;
    public int countC;

    /**
     * Slot arrays may hold null entries, from collision removal or removeProp, so every loop over
     * them skips nulls.
     */
    public LevelObject[] markers;
    public LevelObject[] vehicles;
    public LevelObject[] creatures;
    public LevelObject[] trees;
    public LevelObject[] props;
    /**
     * Holds Chaser elements; unlike the arrays it grows without a preset size.
     */
    public Vector dynamicItems;
    public Wall[] walls;
    public Spinner[] spinners;
    public Indicator[] indicators;
    public Dial[] dials;
    public ShapeSprite[] shapeSprites;
    public Halo[] halos;
    public Hotspot[] hotspots;

    // Shared write position for all add methods; reset with resetIndex()
    private int addIndex;
    /**
     * Receives collision events; clear drops it, so no collision may run after clear.
     */
    private GameCallback listener;

    public ObjectLayer(GameCallback listener, int originX, int originY, int width, int height) {
        this.listener = listener;
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
    }

    /**
     * Each group is emptied and then dropped, so a later readLayout starts from nothing. The
     * release loops for walls, spinners, indicators and dials call release on every slot, so those
     * arrays must be completely filled before clear runs.
     */
    public void clear() {
        this.tableA = null;
        this.tableB = null;
        this.tableC = null;
        this.pathIds = null;
        this.gateIds = null;
        this.trainIds = null;

        clearSlots(this.markers);
        this.markers = null;
        clearSlots(this.vehicles);
        this.vehicles = null;
        clearSlots(this.creatures);
        this.creatures = null;
        clearSlots(this.trees);
        this.trees = null;

        if (this.dynamicItems != null)
            this.dynamicItems.removeAllElements();
        this.dynamicItems = null;

        int i;
        if (this.walls != null) {
            i = 0;
            while (i < this.walls.length) {
                this.walls[i].release();
                this.walls[i] = null;
                i++;
            }
        }
        this.walls = null;

        if (this.spinners != null) {
            i = 0;
            while (i < this.spinners.length) {
                this.spinners[i].release();
                this.spinners[i] = null;
                i++;
            }
        }
        this.spinners = null;

        if (this.indicators != null) {
            i = 0;
            while (i < this.indicators.length) {
                this.indicators[i].release();
                this.indicators[i] = null;
                i++;
            }
        }
        this.indicators = null;

        if (this.props != null)
            clearSlots(this.props);
        this.props = null;

        if (this.dials != null) {
            i = 0;
            while (i < this.dials.length) {
                this.dials[i].release();
                this.dials[i] = null;
                i++;
            }
        }
        this.dials = null;

        // Sprites are only dropped here; no release call is made for them.
        if (this.shapeSprites != null) {
            i = 0;
            while (i < this.shapeSprites.length) {
                this.shapeSprites[i] = null;
                i++;
            }
        }
        this.shapeSprites = null;
        this.listener = null;
    }

    /**
     * Each set bit reads its counts from the byte stream in bit order 1, 2, 4 up to 128, so the
     * flags must match the data exactly. Example: flags 0x05 reads one count for tableA, then one
     * for pathIds. With bit 16, the fourth count only decides whether dynamicItems exists, since
     * that Vector grows on demand.
     */
    public void readLayout(int flags) {
        if ((flags & 1) != 0)
            this.tableA = new short[FixedMath.readByte()];

        if ((flags & 2) != 0) {
            int byte1Val = FixedMath.readByte();
            int byte2Val = FixedMath.readByte();
            this.tableB = new short[byte1Val];
            this.tableC = new short[byte2Val];
        }

        if ((flags & 4) != 0)
            this.pathIds = new short[FixedMath.readByte()];

        if ((flags & 8) != 0) {
            int byte1Val = FixedMath.readByte();
            int byte2Val = FixedMath.readByte();
            this.gateIds = new short[byte1Val];
            this.trainIds = new short[byte2Val];
        }

        if ((flags & 16) != 0) {
            int byte1Val = FixedMath.readByte();
            int byte2Val = FixedMath.readByte();
            int byte3Val = FixedMath.readByte();
            int byte4Val = FixedMath.readByte();
            int byte5Val = FixedMath.readByte();
            int byte6Val = FixedMath.readByte();
            // Counts are taken in stream order: trees, markers, vehicles, the dynamic-items flag,
            // creatures, props. This order differs from the field declarations, so a swapped count
            // fills the wrong array.
            this.trees = new Tree[byte1Val];
            this.markers = new Marker[byte2Val];
            this.vehicles = new Vehicle[byte3Val];
            if (byte4Val > 0)
                this.dynamicItems = new Vector();
            this.creatures = new Creature[byte5Val];
            this.props = new Prop[byte6Val];
        }

        if ((flags & 32) != 0)
            this.hotspots = new Hotspot[FixedMath.readByte()];

        // The four counts here are read as dials, indicators, spinners, walls, in that order.
        if ((flags & 64) != 0) {
            int byte1Val = FixedMath.readByte();
            int byte2Val = FixedMath.readByte();
            int byte3Val = FixedMath.readByte();
            int byte4Val = FixedMath.readByte();
            this.dials = new Dial[byte1Val];
            this.indicators = new Indicator[byte2Val];
            this.spinners = new Spinner[byte3Val];
            this.walls = new Wall[byte4Val];
        }

        if ((flags & 128) != 0) {
            this.shapeSprites = new ShapeSprite[FixedMath.readByte()];
            this.halos = new Halo[FixedMath.readByte()];
        }
    }

    /**
     * Writes at the shared addIndex. After three addMarker calls, an addVehicle without resetIndex
     * writes vehicles[3]. Past the array length it throws ArrayIndexOutOfBoundsException. The same
     * rule holds for every indexed add method below.
     */
    public void addMarker(Marker marker) {
        this.markers[this.addIndex] = marker;
        this.addIndex++;
    }

    public void addVehicle(Vehicle vehicle) {
        this.vehicles[this.addIndex] = vehicle;
        this.addIndex += 1;
    }

    public void addTree(Tree tree) {
        this.trees[this.addIndex] = tree;
        this.addIndex += 1;
    }

    /**
     * Ignores addIndex and creates the Vector when readLayout did not, so chasers can be added in
     * any order.
     */
    public void addDynamic(Chaser chaser) {
        if (this.dynamicItems == null)
            this.dynamicItems = new Vector();
        this.dynamicItems.addElement(chaser);
    }

    public void addCreature(Creature creature) {
        this.creatures[this.addIndex] = creature;
        this.addIndex += 1;
    }

    public void addWall(Wall wall) {
        this.walls[this.addIndex] = wall;
        this.addIndex += 1;
    }

    public void addSpinner(Spinner spinner) {
        this.spinners[this.addIndex] = spinner;
        this.addIndex += 1;
    }

    public void addIndicator(Indicator indicator) {
        this.indicators[this.addIndex] = indicator;
        this.addIndex += 1;
    }

    public void addProp(Prop prop) {
        this.props[this.addIndex] = prop;
        this.addIndex += 1;
    }

    public void addDial(Dial dial) {
        this.dials[this.addIndex] = dial;
        this.addIndex += 1;
    }

    /**
     * Narrows to short, so values outside -32768..32767 wrap. addGateId and addTrainId do the
     * same.
     */
    public void addPathId(int value) {
        this.pathIds[this.addIndex] = ((short)value);
        this.addIndex += 1;
    }

    public void addGateId(int value) {
        this.gateIds[this.addIndex] = ((short)value);
        this.addIndex += 1;
    }

    public void addTrainId(int value) {
        this.trainIds[this.addIndex] = ((short)value);
        this.addIndex += 1;
    }

    public void addShapeSprite(ShapeSprite sprite) {
        this.shapeSprites[this.addIndex] = sprite;
        this.addIndex += 1;
    }

    public void addHalo(Halo halo) {
        this.halos[this.addIndex] = halo;
        this.addIndex += 1;
    }

    public void addHotspot(Hotspot hotspot) {
        this.hotspots[this.addIndex] = hotspot;
        this.addIndex += 1;
    }

    /**
     * Uses strict comparisons, so rectangles that only touch do not overlap. Example: origin (0,0)
     * with width 10 against x 10 and w 5 gives 10 < 10 false, so the result is false.
     */
    public boolean overlaps(int x, int y, int w, int h) {
        if ((this.originX < x + w) && (x < this.originX + this.width) && (this.originY < y + h)) {
            if (y < this.originY + this.height)
                return true;
        }

        return false;
    }

    /**
     * Order matters. A tree hit can move the character and change its velocity, so the dynamic
     * items after it are tested against the new position. Markers and creatures are tested before
     * any tree pushback.
     */
    public void checkCollisions(Character character) {
        collideSlots(this.creatures, character);
        collideSlots(this.markers, character);
        collideSlots(this.vehicles, character);
        collideSlots(this.trees, character);
        collideVector(this.dynamicItems, character);
    }

    /**
     * Mode 0 calls paint on each object, and props are drawn only in this pass.
     */
    public void paintFront(Graphics g, int offsetX, int offsetY, int depth) {
        paintSlots(g, this.creatures, offsetX, offsetY, depth, 0);
        paintSlots(g, this.vehicles, offsetX, offsetY, depth, 0);
        paintSlots(g, this.markers, offsetX, offsetY, depth, 0);
        paintSlots(g, this.props, offsetX, offsetY, depth, 0);
    }

    /**
     * Mode 1 draws shadows for creatures, vehicles and markers; props get no shadow pass.
     */
    public void paintBack(Graphics g, int offsetX, int offsetY, int depth) {
        paintSlots(g, this.creatures, offsetX, offsetY, depth, 1);
        paintSlots(g, this.vehicles, offsetX, offsetY, depth, 1);
        paintSlots(g, this.markers, offsetX, offsetY, depth, 1);
    }

    /**
     * Walls are drawn before indicators, so indicators appear on top; walls get no depth argument.
     */
    public void paintLayers(Graphics g, int offsetX, int offsetY, int depth, int reserved) {
        int j;
        int i;
        if (this.walls != null) {
            i = this.walls.length;
            j = 0;
            while (j < i) {
                this.walls[j].paint(g, offsetX, offsetY);
                j++;
            }
        }

        if (this.indicators != null) {
            i = this.indicators.length;
            j = 0;
            while (j < i) {
                this.indicators[j].paint(g, offsetX, offsetY, depth);
                j++;
            }
        }
    }

    public void paintSpinners(Graphics g, int offsetX, int offsetY, int depth) {
        if (this.spinners != null) {
            int i = this.spinners.length;
            int j = 0;
            while (j < i) {
                this.spinners[j].draw(g, offsetX, offsetY, depth);
                j++;
            }
        }
    }

    public void paintDials(Graphics g, int offsetX, int offsetY, int depth) {
        if (this.dials != null) {
            int i = this.dials.length;
            int j = 0;
            while (j < i) {
                this.dials[j].draw(g, offsetX, offsetY, depth);
                j++;
            }
        }
    }

    /**
     * The size is taken once, so elements added during painting are not drawn in this pass.
     */
    public void paintDynamic(Graphics g, int offsetX, int offsetY, int depth) {
        if (this.dynamicItems != null) {
            int i = this.dynamicItems.size();
            int j = 0;
            while (j < i) {
                ((Chaser)this.dynamicItems.elementAt(j)).paint(g, offsetX, offsetY, depth);
                j++;
            }
        }
    }

    /**
     * Objects are advanced group by group in a fixed order, with the slot arrays last. updateSlots
     * also ticks the canvas timer once for every non-null array.
     */
    public void updateAll(int value) {
        int j;
        int i;
        if (this.walls != null) {
            j = this.walls.length;
            i = 0;
            while (i < j) {
                this.walls[i].pushUnits(value);
                i++;
            }
        }

        if (this.spinners != null) {
            j = this.spinners.length;
            i = 0;
            while (i < j) {
                this.spinners[i].update(value);
                i++;
            }
        }

        if (this.indicators != null) {
            j = this.indicators.length;
            i = 0;
            while (i < j) {
                this.indicators[i].setLayer(value);
                i++;
            }
        }

        if (this.dials != null) {
            j = this.dials.length;
            i = 0;
            while (i < j) {
                this.dials[i].update(value);
                i++;
            }
        }

        if (this.dynamicItems != null) {
            i = 0;
            // Size is re-read on each pass, so the loop bound follows any change the Vector
            // undergoes during the loop.
            while (i < this.dynamicItems.size()) {
                ((Chaser)this.dynamicItems.elementAt(i)).update(value);
                i++;
            }
        }

        updateSlots(this.vehicles, value);
        updateSlots(this.trees, value);
        updateSlots(this.props, value);
        updateSlots(this.markers, value);
        updateSlots(this.creatures, value);
    }

    /**
     * Matches by identity and clears every matching slot. The array keeps its length, and the prop
     * gets no reset call.
     */
    public void removeProp(Prop prop) {
        if (this.props != null) {
            int i = 0;
            while (i < this.props.length) {
                if (this.props[i] == prop)
                    this.props[i] = null;
                i++;
            }
        }
    }

    /**
     * Vector.removeElement removes only the first element equal to the chaser.
     */
    public void removeDynamic(Chaser chaser) {
        if (this.dynamicItems != null)
            this.dynamicItems.removeElement(chaser);
    }

    public void resetIndex() {
        this.addIndex = 0;
    }

    /**
     * Shifts fixed-point positions right by 12 to get whole units, then runs a circle overlap
     * test. Example: a character at (10,0) with radius 2 and a chaser at (13,0) with radius 2 give
     * 9 < 16, a hit. Only a chaser in state 1 moves to state 2.
     */
    private void collideVector(Vector items, Character character) {
        int dx;
        int cy;
        int radius;
        int dy;
        int idx;
        int reach;

        int cx = character.posX >> 12;
        cy = character.posY >> 12;
        radius = character.size >> 12;

        if (items == null)
            return;

        for (idx = 0; idx < items.size(); idx++) {
            Chaser chaser = (Chaser)items.elementAt(idx);
            int[] points = chaser.getPoints();
            dx = cx - points[0];
            dy = cy - points[1];
            reach = radius + points[2];

            if ((dx * dx + dy * dy < reach * reach) && (chaser.getState() == 1))
                chaser.setState(2);
        }
    }

    private void collideSlots(LevelObject[] slots, Character character) {
        int tempY;
        int sweep = 0;
        if (slots == null)
            return;

        // Markers and creatures are tested against the swept movement segment
        if ((slots == this.markers) || (slots == this.creatures))
            sweep = 1;

        // Objects given colorAlt, such as those spawned from tree hits below, skip slot collisions
        // entirely; collideVector has no such check.
        if (character.color == Character.colorAlt)
            return;

        int arrLen = slots.length;
        int curX = character.posX >> 12;
        int curY = character.posY >> 12;
        int prevX = character.lastX >> 12;
        int prevY = character.lastY >> 12;
        int diffX = curX - prevX;
        int diffY = curY - prevY;

        int radius = character.size >> 12;
        // The move vector is rotated a quarter turn and scaled to length 4096, so it becomes a
        // unit normal in fixed point. Example: a move of (3,4) gives (-4,3) and about (-3276,
        // 2457) after scaling, with a length near 5.
        int normalX = -diffY;
        int normalY = diffX;

        int normalLen = FixedMath.approxDistance(normalX, normalY);

        if (normalLen != 0) {
            int offX = normalX << 12;
            int offY = normalY << 12;
            normalX = offX / normalLen;
            normalY = offY / normalLen;
        }

        // For the swept arrays, the test circle is centred on the midpoint of the move and its
        // radius is widened to at least the move length. Example: a move from (0,0) to (10,0)
        // tests from (5,0) with a radius of at least 10.
        if (sweep != 0) {
            if (normalLen > radius)
                radius = normalLen;
            curX -= diffX >> 1;
            curY -= diffY >> 1;
        }

        int i = 0;
        while (i < arrLen) {
            LevelObject item = slots[i];
            if (item == null) {
                i++;
                continue;
            }

            int[] points = item.getPoints();
            int diffXp = curX - points[0];
            int diffYp = curY - points[1];
            int sum = radius + points[2];
            if (diffXp * diffXp + diffYp * diffYp < sum * sum) {
                // Also requires the item centre to lie within the character radius of the line of
                // motion. When the character has not moved the normal is zero, so this passes
                // whenever the radius is at least one unit.
                if ((sweep != 0) && (FixedMath.abs((normalX * diffXp >> 12) + (normalY * diffYp >> 12)) < character.size >> 12)) {
                    int discard = 0;
                    // A marker reports to the listener only on its first hit, from state 0, and
                    // then goes to state 1 unless it is in state 3.
                    if ((item instanceof Marker)) {
                        if (item.getState() == 0)
                            this.listener.onMarkerHit();
                        if (item.getState() != 3)
                            item.setState(1);
                    } else if ((item instanceof Creature)) {
                        // Only a creature's first hit notifies the listener and grows the
                        // character. The state then becomes 1 unless it is already 2.
                        if (item.getState() == 0) {
                            this.listener.onCreatureHit();
                            character.grow(1);
                        }
                        if (item.getState() != 2)
                            item.setState(1);
                    }
                    if (discard != 0)
                        slots[i] = null;
                } else {
                    int discard = 0;
                    if ((item instanceof Vehicle)) {
                        if (item.getState() == 0)
                            item.setState(1);
                    } else if ((item instanceof Tree)) {
                        long velLen;
                        int startY;
                        int tempX;
                        // Leaves the whole method, so later slots and the vehicle removal check
                        // below are skipped for this call.
                        if (!character.ready)
                            return;

                        velLen = FixedMath.approxDistance(character.velX, character.velY);

                        int startX = character.posX;
                        startY = character.posY;

                        // While moving, the character is pushed back about 10 whole units against
                        // its last move (none when its position did not change) and then stopped.
                        // Example: a move of (3, 4) units with speed about 5 units pushes back (6, 8)
                        // units.
                        if (velLen != 0L) {
                            tempX = character.posX - character.lastX;
                            tempY = character.posY - character.lastY;
                            long speed = Math.max(1, FixedMath.approxDistance(tempX, tempY));
                            character.posX -= (tempX * 10 / speed << 12);
                            character.posY -= (tempY * 10 / speed << 12);
                            tempX = character.velX;
                            tempY = character.velY;
                            character.velX = 0;
                            character.velY = 0;
                        } else {
                            tempX = character.velX;
                            tempY = character.velY;
                            int sx = FixedMath.sign(diffXp);
                            int sy = FixedMath.sign(diffYp);
                            character.velX = (sx * 2048);
                            character.velY = (sy * 2048);
                            character.posX = character.lastX;
                            character.posY = character.lastY;
                        }
                        // The spawned object starts at the pre-pushback position, has size 32768,
                        // and is given colorAlt so it never enters slot collisions.
                        character.shrink();

                        Character spawned = this.listener.createObject(startX, startY, 32768);
                        spawned.setColor(Character.colorAlt);
                        // The spawned velocity derives from the character's new velocity. Example:
                        // a character velocity of (2048, 2048) takes the first branch and gives
                        // (-2048, 2048). A velocity of (-2048, 2048) takes the second branch and
                        // gives (6144, 6144). After a pushback the character velocity is zero, so
                        // the spawned velocity is zero.
                        if ((character.velX >= 512) && (character.velY >= 512)) {
                            int sa = FixedMath.sign(tempX);
                            int sb = FixedMath.sign(tempY);
                            spawned.velX = (sa * 2048);
                            spawned.velY = (sb * 2048);
                            spawned.velX = (-character.velX);
                            spawned.velY = character.velY;
                        } else {
                            int sa = FixedMath.sign(tempX);
                            int sb = FixedMath.sign(tempY);
                            spawned.velX = (sa * 2048);
                            spawned.velY = (sb * 2048);
                            spawned.velX = (-3 * character.velX);
                            spawned.velY = (3 * character.velY);
                        }

                    } else if ((item instanceof Chaser)) {
                        Chaser chaser = (Chaser)item;
                        if (chaser.getState() == 1)
                            chaser.setState(2);
                    }

                    if (discard != 0)
                        slots[i] = null;
                }
            }

            // Runs for every vehicle on every call, whether or not it overlapped. A vehicle in
            // state 2 is dropped from its slot and reported to the listener.
            if (((item instanceof Vehicle)) &&
                    (item.getState() == 2)) {
                this.listener.onVehicleRemoved();
                slots[i] = null;
            }
            i++;
        }
    }

    /**
     * Slot order sets the marker variants: slots 0, 1, 2, 3 get variants 0, 1, 2, 0.
     */
    private void updateSlots(LevelObject[] slots, int value) {
        if (slots == null)
            return;

        int j = slots.length;
        for (int i = 0; i < j; i++) {
            LevelObject item = slots[i];
            if (item != null) {
                item.update(value);
                if ((item instanceof Marker))
                    ((Marker)item).setVariant(i % 3);
            }
        }

        // Runs for each non-null array, even one with no entries, so one updateAll can tick this
        // timer up to five times.
        MainCanvas.getInstance().updateTimer(7, value);
        MainCanvas.drawShiftY = MainCanvas.getInstance().shiftY;
    }

    // mode 0 calls paint(), any other mode calls paintShadow()
    private void paintSlots(Graphics g, LevelObject[] slots, int offsetX, int offsetY, int depth, int mode) {
        if (slots == null)
            return;

        for (int i = 0; i < slots.length; i++) {
            LevelObject item = slots[i];
            if (item != null) {
                if (mode == 0)
                    item.paint(g, offsetX, offsetY, depth);
                else
                    item.paintShadow(g, offsetX, offsetY, depth);
            }
        }
    }

    /**
     * The cast holds because readLayout allocates this array as Tree[]. Trees draw filled shapes
     * into a RenderTarget, not a Graphics.
     */
    public void paintTrees(RenderTarget target, int offsetX, int offsetY, int depth) {
        Tree tree;
        if (this.trees == null)
            return;

        int j = this.trees.length;
        for (int i = 0; i < j; i++) {
            tree = (Tree)this.trees[i];
            if (tree != null)
                tree.drawFilled(target, offsetX, offsetY, depth);
        }
    }

    /**
     * Each object is reset before its slot is cleared, so the object can be reused after the layer
     * is emptied.
     */
    private void clearSlots(LevelObject[] slots) {
        if (slots == null)
            return;

        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                slots[i].reset();
                slots[i] = null;
            }
        }
    }
}

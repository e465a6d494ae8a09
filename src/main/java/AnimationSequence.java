/*
 * Holds a tree of entries grouped by id and lets a cursor move through one group at a time.
 * initLists must run before addEntry, and compile must run after the last addEntry and before any
 * navigation. addEntry keeps entries in Vectors sorted by group id. compile freezes them into flat
 * int arrays, with a table of where each group starts. handleKey moves the cursor, descends into
 * child groups through a fixed-size return stack, and steps entry values. Each change is reported
 * to the listener as flag bits through onEvent.
 */
import java.util.Vector;

public class AnimationSequence implements Listener {
    /**
     * Defaults to this object, whose onEvent is empty, so events are dropped until setListener or
     * the other constructor supplies one.
     */
    private Listener listener;
    /**
     * Return stack of group ids and cursors, with depth as its height; compile sizes both arrays
     * to groupCount and sets depth to 0.
     */
    private int[] returnGroups;
    private int[] returnCursors;
    private int depth;
    /**
     * objects and entries are parallel: index i of each describes the same entry. counts holds one
     * {groupId, count} pair per distinct id, in the same ascending order.
     */
    public Vector objects;
    public Vector entries;
    public Vector counts;
    // Three ints per group: group id, first entry, entry count.
    private int[] groups;
    public int groupCount = 0;
    /**
     * Index into the groups triples, not a group id.
     */
    public int groupIndex = 0;
    public int cursor = 0;
    /**
     * Index in frameData/frameObjects of the current group's first entry; groupSize is how many
     * entries follow it.
     */
    public int groupBase = 0;
    public int groupSize = 0;
    // Six ints per entry: group id, item id, type, value, modulus or lower bound, upper bound.
    private int[] frameData;
    public Object[] frameObjects;
    /**
     * Length of the longest run of entries sharing a group id, which is the size of the largest
     * group.
     */
    public int maxRun = 0;

    /**
     * Calling this again discards everything added so far.
     */
    public void initLists() {
        this.objects = new Vector();
        this.entries = new Vector();
        this.counts = new Vector();
    }

    /**
     * The shorter overloads fill value, modulus and maxValue with 0.
     */
    public void addEntry(Object object, int groupId, int itemId, int type) {
        addEntry(object, groupId, itemId, type, 0, 0, 0);
    }

    public void addEntry(Object object, int groupId, int itemId, int type, int value) {
        addEntry(object, groupId, itemId, type, value, 0, 0);
    }

    public void addEntry(Object object, int groupId, int itemId, int type, int value, int modulus) {
        addEntry(object, groupId, itemId, type, value, modulus, 0);
    }

    /**
     * Scans backwards for the last entry whose group id is at most groupId and inserts just after
     * it. Entries therefore stay sorted by id, and equal ids keep the order they were added in.
     * Example: ids [0,0,2] plus 1 stops at index 1 (id 0) and inserts at 2, giving [0,0,1,2]. The
     * counts scan then meets {2,1} first and inserts {1,1} before it.
     */
    public void addEntry(Object object, int groupId, int itemId, int type, int value, int modulus, int maxValue) {
        for (int size = this.entries.size(); size > 0; size--) {
            if (((int[]) this.entries.elementAt(size - 1))[0] <= groupId) {
                this.objects.insertElementAt(object, size);
                this.entries.insertElementAt(new int[]{groupId, itemId, type, value, modulus, maxValue}, size);
                int index = 0;
                while (true) {
                    if (index >= this.counts.size()) {
                        this.counts.addElement(new int[]{groupId, 1});
                        break;
                    } else if (((int[]) this.counts.elementAt(index))[0] == groupId) {
                        int[] count = (int[]) this.counts.elementAt(index);
                        count[1] = count[1] + 1;
                        break;
                    } else if (((int[]) this.counts.elementAt(index))[0] > groupId) {
                        this.counts.insertElementAt(new int[]{groupId, 1}, index);
                        break;
                    } else {
                        index++;
                    }
                }
                return;
            }
        }
        // An empty list, or a group id smaller than every other, puts the entry and its count
        // first.
        this.objects.insertElementAt(object, 0);
        this.entries.insertElementAt(new int[]{groupId, itemId, type, value, modulus, maxValue}, 0);
        this.counts.insertElementAt(new int[]{groupId, 1}, 0);
    }

    /**
     * Values are copied out of the entry arrays, so changes made by handleKey live only in
     * frameData and are reset by a later compile. The current group is not entered here; call
     * enterGroup afterwards.
     */
    public void compile() {
        this.frameObjects = new Object[this.entries.size()];
        this.frameData = new int[(this.entries.size() * 6)];
        this.groups = new int[(this.counts.size() * 3)];
        maxRun = 0;
        int lastGroup = -1;
        int run = 0;
        for (int i = 0; i < this.entries.size(); i++) {
            this.frameObjects[i] = this.objects.elementAt(i);
            this.frameData[(i * 6) + 0] = ((int[]) this.entries.elementAt(i))[0];
            this.frameData[(i * 6) + 1] = ((int[]) this.entries.elementAt(i))[1];
            this.frameData[(i * 6) + 2] = ((int[]) this.entries.elementAt(i))[2];
            this.frameData[(i * 6) + 3] = ((int[]) this.entries.elementAt(i))[3];
            this.frameData[(i * 6) + 4] = ((int[]) this.entries.elementAt(i))[4];
            this.frameData[(i * 6) + 5] = ((int[]) this.entries.elementAt(i))[5];
            // A change of id closes the previous run; the check after the loop closes the last
            // one.
            if (lastGroup != this.frameData[(i * 6) + 0]) {
                lastGroup = this.frameData[(i * 6) + 0];
                if (run > maxRun) {
                    maxRun = run;
                }
                run = 0;
            }
            run++;
        }
        if (run > maxRun) {
            maxRun = run;
        }
        // Each triple is id, start offset, count, with offsets as running sums. Example: counts
        // [{0,2},{1,1},{2,1}] give groups [0,0,2, 1,2,1, 2,3,1]. This is only right because counts
        // and entries share the same id order.
        int offset = 0;
        for (int i = 0; i < this.counts.size(); i++) {
            this.groups[(i * 3) + 0] = ((int[]) this.counts.elementAt(i))[0];
            this.groups[(i * 3) + 2] = ((int[]) this.counts.elementAt(i))[1];
            this.groups[(i * 3) + 1] = offset;
            offset += this.groups[(i * 3) + 2];
        }
        this.groupCount = this.counts.size();
        this.returnGroups = new int[this.groupCount];
        this.returnCursors = new int[this.groupCount];
        this.depth = 0;
    }

    public AnimationSequence() {
        this.listener = this;
    }

    public AnimationSequence(Listener listener) {
        this.listener = listener;
    }

    /**
     * An empty stack does nothing. Otherwise it re-enters the saved group at the saved cursor,
     * which fires enterGroupAt's event.
     */
    private void popReturn() {
        if (this.depth != 0) {
            enterGroupAt(this.returnGroups[this.depth - 1], this.returnCursors[this.depth - 1]);
            this.depth--;
        }
    }

    /**
     * Flag bits sent to the listener: 32 for a cursor move, 1 for activating a type 0 or 4 entry,
     * 2 for a value step up, and 4 for a value step down. For a pure cursor move, groupId, itemId
     * and value stay 0.
     */
    public void handleKey(int key) {
        int flags = 0;
        int groupId = 0;
        int itemId = 0;
        int value = 0;
        if (key == 32) {
            popReturn();
        }
        // Keys 2 and 1 move the cursor without wrapping, between 0 and groupSize - 1.
        if (key == 2 && this.cursor < this.groupSize - 1) {
            this.cursor++;
            flags = 0 | 32;
        }
        if (key == 1 && this.cursor > 0) {
            this.cursor--;
            flags |= 32;
        }
        if (key == 16) {
            // On a type 1 entry, the current group and cursor are pushed before entering the group
            // whose id is the entry's value. The stack has groupCount slots.
            if (this.frameData[((this.groupBase + this.cursor) * 6) + 2] == 1) {
                this.returnGroups[this.depth] = currentGroupId();
                this.returnCursors[this.depth] = this.cursor;
                this.depth++;
                enterGroup(this.frameData[((this.groupBase + this.cursor) * 6) + 3]);
            } else if (this.frameData[((this.groupBase + this.cursor) * 6) + 2] == 0 || this.frameData[((this.groupBase + this.cursor) * 6) + 2] == 4) {
                flags |= 1;
                groupId = this.frameData[((this.groupBase + this.cursor) * 6) + 0];
                itemId = this.frameData[((this.groupBase + this.cursor) * 6) + 1];
                value = this.frameData[((this.groupBase + this.cursor) * 6) + 3];
            } else if (this.frameData[((this.groupBase + this.cursor) * 6) + 2] == 3) {
                // Type 3 wraps through 0 to modulus - 1. Example with modulus 3: 2 becomes 0. A
                // modulus of 0 throws ArithmeticException.
                this.frameData[((this.groupBase + this.cursor) * 6) + 3] = (this.frameData[((this.groupBase + this.cursor) * 6) + 3] + 1) % (this.frameData[((this.groupBase + this.cursor) * 6) + 4] + 0);
                flags |= 2;
                groupId = this.frameData[((this.groupBase + this.cursor) * 6) + 0];
                itemId = this.frameData[((this.groupBase + this.cursor) * 6) + 1];
                value = this.frameData[((this.groupBase + this.cursor) * 6) + 3];
            }
        } else if (key == 4) {
            if (this.frameData[((this.groupBase + this.cursor) * 6) + 2] == 3) {
                // Adding the modulus keeps the dividend non-negative, because Java's % keeps the
                // sign of the dividend. Example with modulus 3: 0 becomes (0 - 1 + 3) % 3 = 2.
                this.frameData[((this.groupBase + this.cursor) * 6) + 3] = (this.frameData[((this.groupBase + this.cursor) * 6) + 3] - 1 + (this.frameData[((this.groupBase + this.cursor) * 6) + 4] + 0)) % (this.frameData[((this.groupBase + this.cursor) * 6) + 4] + 0);
                flags |= 4;
                groupId = this.frameData[((this.groupBase + this.cursor) * 6) + 0];
                itemId = this.frameData[((this.groupBase + this.cursor) * 6) + 1];
                value = this.frameData[((this.groupBase + this.cursor) * 6) + 3];
            } else if (this.frameData[((this.groupBase + this.cursor) * 6) + 2] == 2) {
                // Type 2 is clamped, with field 4 as the floor going down and field 5 as the
                // ceiling going up (184). Example: value 5 with floor 5 stays 5, but flag 4 is
                // still sent.
                this.frameData[((this.groupBase + this.cursor) * 6) + 3] = Math.max(this.frameData[((this.groupBase + this.cursor) * 6) + 3] - 1, this.frameData[((this.groupBase + this.cursor) * 6) + 4]);
                flags |= 4;
                groupId = this.frameData[((this.groupBase + this.cursor) * 6) + 0];
                itemId = this.frameData[((this.groupBase + this.cursor) * 6) + 1];
                value = this.frameData[((this.groupBase + this.cursor) * 6) + 3];
            }
        } else if (key == 8) {
            if (this.frameData[((this.groupBase + this.cursor) * 6) + 2] == 3) {
                this.frameData[((this.groupBase + this.cursor) * 6) + 3] = (this.frameData[((this.groupBase + this.cursor) * 6) + 3] + 1) % (this.frameData[((this.groupBase + this.cursor) * 6) + 4] + 0);
                flags |= 2;
                groupId = this.frameData[((this.groupBase + this.cursor) * 6) + 0];
                itemId = this.frameData[((this.groupBase + this.cursor) * 6) + 1];
                value = this.frameData[((this.groupBase + this.cursor) * 6) + 3];
            } else if (this.frameData[((this.groupBase + this.cursor) * 6) + 2] == 2) {
                this.frameData[((this.groupBase + this.cursor) * 6) + 3] = Math.min(this.frameData[((this.groupBase + this.cursor) * 6) + 3] + 1, this.frameData[((this.groupBase + this.cursor) * 6) + 5]);
                flags |= 2;
                groupId = this.frameData[((this.groupBase + this.cursor) * 6) + 0];
                itemId = this.frameData[((this.groupBase + this.cursor) * 6) + 1];
                value = this.frameData[((this.groupBase + this.cursor) * 6) + 3];
            }
        }
        if (flags != 0) {
            this.listener.onEvent(flags, groupId, itemId, value);
        }
    }

    public void enterGroup(int groupId) {
        enterGroupAt(groupId, 0);
    }

    /**
     * Group ids are unique after compile, so at most one triple matches. An unknown id changes
     * nothing and sends no event. A cursor past the end is clamped to the last entry; a negative
     * cursor is kept as given.
     */
    public void enterGroupAt(int groupId, int cursor) {
        for (int i = 0; i < this.groupCount; i++) {
            if (this.groups[i * 3] == groupId) {
                this.groupIndex = i;
                this.groupSize = this.groups[(i * 3) + 2];
                this.groupBase = this.groups[(i * 3) + 1];
                this.cursor = cursor;
                if (cursor >= this.groupSize) {
                    this.cursor = this.groupSize - 1;
                }
                this.listener.onEvent(40, groupId, 0, 0);
            }
        }
    }

    /**
     * Returns -1 before compile. Before any enterGroup, groupIndex 0 gives the first group's id.
     */
    public int currentGroupId() {
        if (this.groups != null) {
            return this.groups[(this.groupIndex * 3) + 0];
        }
        return -1;
    }

    /**
     * Returns -1 before compile; after it, the cursor must be inside the current group.
     */
    public int currentItemId() {
        if (this.frameData != null) {
            return this.frameData[((this.groupBase + this.cursor) * 6) + 1];
        }
        return -1;
    }

    public int getCursor() {
        return this.cursor;
    }

    /**
     * No bounds check. The value must lie within the current group before keys 16, 4, 8 or
     * currentItemId read the entry.
     */
    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * i is relative to the current group, not an index into all entries.
     */
    public int getValue(int i) {
        return this.frameData[((this.groupBase + i) * 6) + 3];
    }

    public int getModulus(int i) {
        return this.frameData[((this.groupBase + i) * 6) + 4];
    }

    public int getMaxValue(int i) {
        return this.frameData[((this.groupBase + i) * 6) + 5];
    }

    /**
     * Returns a new array of the current group's objects; the objects themselves are shared.
     */
    public Object[] getObjects() {
        Object[] result = new Object[this.groupSize];
        System.arraycopy(this.frameObjects, this.groupBase, result, 0, this.groupSize);
        return result;
    }

    /**
     * Returns the internal array over all groups, not a copy.
     */
    public Object[] getObjectArray() {
        return this.frameObjects;
    }

    public int[] getTypes() {
        int[] types = new int[this.groupSize];
        for (int i = 0; i < this.groupSize; i++) {
            types[i] = this.frameData[((this.groupBase + i) * 6) + 2];
        }
        return types;
    }

    /**
     * Covers every entry in compiled order, regardless of the current group.
     */
    public int[] getAllTypes() {
        int[] types = new int[(this.frameData.length / 6)];
        for (int i = 0; i < types.length; i++) {
            types[i] = this.frameData[(i * 6) + 2];
        }
        return types;
    }

    public void onEvent(int flags, int groupId, int itemId, int value) {
    }

    public int getMaxRun() {
        return this.maxRun;
    }
}

/*
 * Keeps a seed, an ordering flag, a last key of -1, a dirty flag, a count and an atomically
 * replaceable StringTable. The constructor creates that table with 64 key slots. create derives an
 * odd seed from the clock in the same way as IntHashTable.
 */
package collect;

import java.util.concurrent.atomic.AtomicReference;

public final class StringHashTable {
    private final StringHashTable parent = null;

    private final int seed;
    private boolean ordered;
    private final AtomicReference<StringTable> table;

    private final int lastKey;
    private boolean dirty;
    private int count;


    private StringHashTable(int seed) {
        this.seed = seed;
        this.ordered = true;
        this.lastKey = -1;
        this.dirty = false;
        this.count = 0;
        final int size = 0x40;
        this.table = new AtomicReference<StringTable>(StringTable.create(size));

    }

    public static StringHashTable create() {
        final long ms = System.currentTimeMillis();
        return withSeed((int)ms + (int)(ms >>> 32) | 1);
    }

    protected static StringHashTable withSeed(int seed) {
        return new StringHashTable(seed);
    }

    private static final class StringTable {
        final int count;
        final int capacity;
        final String[] keys;
        final Slot[] values;

        public StringTable(int count, int capacity, String[] keys, Slot[] values) {
            this.count = count;
            this.capacity = capacity;
            this.keys = keys;
            this.values = values;
        }

        /**
         * The value array is half the key array, so 64 keys pair with 32 Slot entries. Both count
         * and capacity start at 0, not at the array length.
         */
        public static StringTable create(int capacity)  {
            return new StringTable(0, 0, new String[capacity], new Slot[capacity >> 1]);
        }
    }

    static final class Slot {

    }

}

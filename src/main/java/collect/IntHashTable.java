/*
 * Holds a seed, an ordering flag, an identity-hash flag and an atomically replaceable IntTable
 * built once in the constructor at a power-of-two capacity of at least 16. The count methods walk
 * the flat entries array of four-int entries. The primaryLimit, secondaryLimit, bucketCount and
 * spillStart fields split that array into primary, secondary, tertiary and spill regions. toString
 * puts the per-region counts next to a full scan, so the two can be compared.
 */
package collect;

import java.util.concurrent.atomic.AtomicReference;

public final class IntHashTable {
    private final IntHashTable parent = null;

    private final int seed;
    private boolean ordered;
    private final boolean identityHash;
    private final AtomicReference<IntTable> table;

    private static final class IntTable {
        public final int capacity;
        public final int size;
        public final int shift;
        public final int[] hashes;
        public final String[] keys;
        public final int threshold;
        public final int length;

        public IntTable(int capacity, int size, int shift, int[] hashes, String[] keys, int threshold, int length) {
            this.capacity = capacity;
            this.size = size;
            this.shift = shift;
            this.hashes = hashes;
            this.keys = keys;
            this.threshold = threshold;
            this.length = length;
        }

        /**
         * Every array is sized from capacity: 64 gives 512 hash ints, 128 key slots, shift 4, and
         * threshold 448, which is the hash length minus one capacity.
         */
        public static IntTable create(int capacity) {
            final int length = capacity << 3;
            final int shift = sizeExponent(capacity);
            return new IntTable(capacity, 0, shift, new int[length], new String[capacity << 1],
                    length - capacity, length);
        }
    }

    /**
     * The exponent is chosen from a quarter of the size. 64 gives a quarter of 16, hence 4; 1024
     * gives 256, hence 5; any size whose quarter exceeds 1024 gives 7.
     */
    static int sizeExponent(int size) {
        final int quarterSize = size >> 2;
        if (quarterSize < 64) return 4;
        if (quarterSize <= 256) return 5;
        if (quarterSize <= 1024) return 6;
        return 7;
    }

    /**
     * Returns seven times bucketCount, computed as eight times minus one copy, so 16 buckets give
     * 112.
     */
    private final int spillCapacity() {
        final int bucketCount = this.bucketCount;
        return (bucketCount << 3) - bucketCount;
    }

    private int bucketCount;
    private int secondaryLimit;
    private int primaryLimit;
    private int[] entries;
    private int spillStart;
    private int size;

    /**
     * The seed adds the low and high halves of the clock milliseconds. The trailing OR binds after
     * the addition and sets bit 0, so the seed is always odd.
     */
    public static IntHashTable create() {
        final long ms = System.currentTimeMillis();
        return withSeed((int)ms + (int)(ms >>> 32) | 1);
    }

    /**
     * Starts at capacity 64, with ordering and identity hashing both on.
     */
    protected static IntHashTable withSeed(int seed) {
        return new IntHashTable(0x40, true, seed, true);
    }

    // Entries are four ints wide; a slot counts as used when its fourth int is non-zero.
    public int countPrimary() {
        // Reads index 3 of each four-int entry and stops once the pointer reaches primaryLimit.
        int ptr = 3;
        int hit = 0;
        final int end = this.primaryLimit;
        while (ptr < end) {
            int data = this.entries[ptr];
            if (data != 0) {
                hit = hit + 1;
            }

            ptr += 4;
        }

        return hit;
    }

    public int countSecondary() {
        // Runs the same scan, but only over entries lying between primaryLimit and secondaryLimit.
        int ptr = this.primaryLimit + 3;
        int hit = 0;
        final int end = this.secondaryLimit;
        while (ptr < end) {
            int data = this.entries[ptr];
            if (data != 0) {
                hit = hit + 1;
            }

            ptr += 4;
        }

        return hit;
    }

    public int countSpill() {
        // Each spill entry is four ints wide, so the distance from spillCapacity to spillStart is
        // divided by 4. With 16 buckets (capacity 112) and spillStart 120, this gives 2.
        return (this.spillStart - this.spillCapacity()) >> 2;
    }

    public int countTertiary() {
        // Covers bucketCount ints past secondaryLimit, so 16 buckets means 4 entries are tested.
        int ptr = this.secondaryLimit + 3;
        int hit = 0;
        final int end = this.bucketCount + ptr;
        while (ptr < end) {
            int data = this.entries[ptr];
            if (data != 0) {
                hit = hit + 1;
            }

            ptr += 4;
        }

        return hit;
    }

    public int countUsed() {
        // Scans the first bucketCount × 8 ints, that is bucketCount × 2 entries, without regard to
        // any region limit.
        int ptr = 3;
        int hit = 0;
        final int end = this.bucketCount << 3;
        while (ptr < end) {
            int data = this.entries[ptr];
            if (data != 0) {
                hit = hit + 1;
            }

            ptr += 4;
        }

        return hit;
    }

    @Override
    public String toString() {
        // The formatted text shows the four region counts, then their sum in the "=" slot, then
        // the full countUsed scan as total.
        final int primary = countPrimary();
        final int secondary = countSecondary();
        final int tertiary = countTertiary();
        final int spill = countSpill();
        final int count = countUsed();
        return String.format("[%s: size=%d, hashSize=%d, %d/%d/%d/%d pri/sec/ter/spill (=%s), total:%d]", IntHashTable.class.getName(), size, bucketCount, primary, secondary, tertiary, spill, primary + secondary + tertiary + spill, count);
    }

    private IntHashTable(int initialCapacity, boolean ordered, int seed, boolean identityHash) {
        this.seed = seed;
        this.ordered = ordered;
        this.identityHash = identityHash;
        // Align to next power of 2:
        initialCapacity = initialCapacity < 0x10 ? 0x10 : initialCapacity;
        // (c - 1) & c is zero only for powers of two. For any other value, doubling from 16 finds
        // the next power up, so 100 becomes 128 while 64 is kept.
        if ((initialCapacity - 1 & initialCapacity) != 0) {
            int nc;
            for (nc = 0x10; nc < initialCapacity; nc += nc) {
            }
            initialCapacity = nc;
        }
        this.table = new AtomicReference<IntTable>(IntTable.create(initialCapacity));
    }

}

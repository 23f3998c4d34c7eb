/*
 * Closed Long range with step 1, working like IntRange: contains checks both bounds, and all empty
 * ranges are equal.
 */
package ranges

public class LongRange(start: Long, endInclusive: Long) : LongProgression(start, endInclusive, 1) {
    public override fun equals(other: Any?): Boolean =
        other is LongRange && (isEmpty() && other.isEmpty() ||
                first == other.first && last == other.last)

    /**
     * Folds each 64-bit bound into 32 bits by xor with its upper half before combining the two;
     * empty ranges hash to -1.
     */
    public override fun hashCode(): Int =
        if (isEmpty()) -1 else (31 * (first xor (first ushr 32)) + (last xor (last ushr 32))).toInt()

    public operator fun contains(value: Long): Boolean {
        return first <= value && value <= last
    }

    public fun isEmpty(): Boolean = first > last

    public override fun toString(): String = "$first..$last"

    public companion object {
        /** An empty range of values of type Long. */
        public val EMPTY: LongRange = LongRange(1, 0)
    }
}

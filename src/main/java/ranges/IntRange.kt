/*
 * Closed Int range with step 1; contains checks both bounds directly, and any range whose first is
 * above its last is empty.
 */
package ranges

public class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1) {
    /**
     * All empty ranges are equal to each other, so 5..1 equals EMPTY, and all of them hash to -1.
     */
    public override fun equals(other: Any?): Boolean =
        other is IntRange && (isEmpty() && other.isEmpty() ||
                first == other.first && last == other.last)

    public override fun hashCode(): Int =
        if (isEmpty()) -1 else (31 * first + last)

    public override fun isEmpty(): Boolean = first > last

    public operator fun contains(value: Int): Boolean {
        return first <= value && value <= last
    }

    public val endInclusive: Int get() = last

    public val start: Int get() = first

    public override fun toString(): String = "$first..$last"

    public companion object {
        /** An empty range of values of type Int. */
        public val EMPTY: IntRange = IntRange(1, 0)
    }
}

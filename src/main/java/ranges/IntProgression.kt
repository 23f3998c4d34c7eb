package ranges

import progressionutil.progressionLastElement

public open class IntProgression
internal constructor
(
    start: Int,
    endInclusive: Int,
    step: Int
) : Iterable<Int> {
    init {
        if (step == 0) {
            throw IllegalArgumentException("Step must be non-zero.")
        }
        if (step == Int.MIN_VALUE) {
            throw IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.")
        }
    }

    /**
     * The first element in the progression.
     */
    public val first: Int = start

    /**
     * The last element in the progression.
     */
    public val last: Int = progressionLastElement(start, endInclusive, step)

    /**
     * The step of the progression.
     */
    public val step: Int = step

    override fun iterator(): IntIterator = IntProgressionIterator(first, last, step)

    /** True when the progression has no elements. */
    public open fun isEmpty(): Boolean = if (step > 0) first > last else first < last

    public companion object {
        /**
         * A progression from [rangeStart] towards [rangeEnd] by [step]; its last element is the
         * last one reached that does not pass [rangeEnd].
         */
        public fun fromClosedRange(rangeStart: Int, rangeEnd: Int, step: Int): IntProgression =
            IntProgression(rangeStart, rangeEnd, step)
    }
}

internal fun checkStepIsPositive(isPositive: Boolean, step: Number) {
    if (!isPositive) throw IllegalArgumentException("Step must be positive, was: $step.")
}

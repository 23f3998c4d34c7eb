package progressionutil

// The remainder of a by b, always in 0 until b (b > 0).
private fun mod(a: Int, b: Int): Int = (a % b).let { if (it >= 0) it else it + b }

private fun mod(a: Long, b: Long): Long = (a % b).let { if (it >= 0) it else it + b }

/**
 * The last element of the progression from [start] towards [end] by [step]: [end] itself when the
 * step lands on it, otherwise the last element before it. An empty progression gives [end].
 */
internal fun progressionLastElement(start: Int, end: Int, step: Int): Int = when {
    step > 0 -> if (start >= end) end else end - mod(mod(end, step) - mod(start, step), step)
    step < 0 -> if (start <= end) end else end + mod(mod(start, -step) - mod(end, -step), -step)
    else -> throw IllegalArgumentException("Step is zero.")
}

internal fun progressionLastElement(start: Long, end: Long, step: Long): Long = when {
    step > 0 -> if (start >= end) end else end - mod(mod(end, step) - mod(start, step), step)
    step < 0 -> if (start <= end) end else end + mod(mod(start, -step) - mod(end, -step), -step)
    else -> throw IllegalArgumentException("Step is zero.")
}

/*
 * Yields first, first plus step, and so on, and stops after returning a value equal to last; for
 * 10, 4 with step -3 it gives 10, 7, 4. On an empty progression nextLong throws.
 */
package ranges

internal class LongProgressionIterator(first: Long, private val last: Long, private val step: Long) : LongIterator() {
    private var hasRemaining: Boolean = if (step > 0) first <= last else first >= last
    private var next = if (hasRemaining) first else last

    override fun hasNext(): Boolean = hasRemaining

    override fun nextLong(): Long {
        val value = next
        if (value == last) {
            if (!hasRemaining) throw NoSuchElementException()
            hasRemaining = false
        } else {
            next += step
        }
        return value
    }
}

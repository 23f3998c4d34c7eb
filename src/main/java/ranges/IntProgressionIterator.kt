/*
 * Yields first, first plus step, and so on, and stops after returning a value equal to last; for
 * 1, 5 with step 2 it gives 1, 3, 5. On an empty progression nextInt throws.
 */
package ranges

internal class IntProgressionIterator(first: Int, private val last: Int, private val step: Int) : IntIterator() {
    private var hasRemaining: Boolean = if (step > 0) first <= last else first >= last
    private var next = if (hasRemaining) first else last

    override fun hasNext(): Boolean = hasRemaining

    override fun nextInt(): Int {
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

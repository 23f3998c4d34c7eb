package random

import kotlin.random.Random

/**
 * A [Random] that draws its numbers from a [java.util.Random] given by [impl].
 */
internal abstract class AbstractRandom : Random() {
    abstract val impl: java.util.Random

    // The upper bitCount bits of a random Int; none when bitCount is 0.
    override fun nextBits(bitCount: Int): Int = impl.nextInt().ushr(32 - bitCount) and (-bitCount).shr(31)
}

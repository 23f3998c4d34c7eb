/*
 * Checks Kotlin range stepping and coercion and how their arguments are checked, then
 * NumberUtil.process and the bounds of the values from ThreadLocalRandomProvider's nextInt and
 * nextBits.
 */
package ranges

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ralveria.ThreadLocalRandomProvider
import util.NumberUtil

// Under Robolectric: kotlin.random.Random reads android.os.Build, which needs the Android sandbox.
@RunWith(RobolectricTestRunner::class)
class SmallPackagesTest {
    @Test
    fun rangesNumbersAndRandom() {
        // Stepping by 4 from 1 gives 1, 5 and 9, so last is 9, the final value reached, not the
        // bound 10.
        val stepped = IntRange(1, 10) step 4
        assertEquals(listOf(1, 5, 9), stepped.toList())
        assertEquals(9, stepped.last)
        assertEquals(listOf(7L, 8L, 9L), LongRange(7, 9).toList())
        assertEquals(listOf(6, 4, 2), (6 downTo 1 step 2).toList())
        assertEquals(listOf(0, 1, 2), 0.rangeUntil(3).toList())
        assertEquals(5L, 9L.coerceIn(1L, 5L))
        // A minimum above the maximum is rejected, and so is a step of zero.
        assertThrows(IllegalArgumentException::class.java) { 3.coerceIn(5, 1) }
        assertThrows(IllegalArgumentException::class.java) { IntRange(1, 3) step 0 }

        assertEquals(2.5, NumberUtil.process(2.5), 0.0)

        val random = ThreadLocalRandomProvider()
        repeat(100) {
            assertTrue(random.nextInt(10) in 0 until 10)
            // nextBits(3) yields a 3-bit value, from 0 to 7, and nextBits(0) gives 0.
            assertTrue(random.nextBits(3) in 0 until 8)
        }
        assertEquals(0, random.nextBits(0))
    }
}

/*
 * Backs AbstractRandom with the calling thread's ThreadLocalRandom, looked up again on every
 * access.
 */
package ralveria

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

import random.AbstractRandom

internal class ThreadLocalRandomProvider: AbstractRandom() {

    override val impl: Random
        get() = ThreadLocalRandom.current()

}

/*
 * Supplies random values from the calling thread's ThreadLocalRandom; nextInt draws from origin
 * inclusive up to bound exclusive.
 */
package app.random

import app.randomness.RandomProvider
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomProvider : RandomProvider() {
    override fun nextInt(origin: Int, bound: Int): Int = ThreadLocalRandom.current().nextInt(origin, bound)
    override fun getRandom(): Random = ThreadLocalRandom.current()
}

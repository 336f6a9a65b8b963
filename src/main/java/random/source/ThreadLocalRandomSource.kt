/*
 * Backs RandomSource with ThreadLocalRandom, fetched for the calling thread on each access.
 */
package random.source

import random.RandomSource
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : RandomSource() {
    override val random: Random
        get() = ThreadLocalRandom.current()
}

/*
 * Gives callers one abstract place to get a Random from.
 */
package random

import java.util.Random

/** A source of a [Random] generator; subclasses decide how the generator is kept. */
abstract class RandomSource {
    abstract val random: Random
}

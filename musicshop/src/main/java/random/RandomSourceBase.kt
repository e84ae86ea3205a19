package random

import java.util.Random

/**
 * A [RandomSource] backed by a [java.util.Random].
 */
abstract class RandomSourceBase : RandomSource() {

    abstract val random: Random

    override fun nextInt(): Int = random.nextInt()
}

/**
 * One [Random] per thread.
 */
class RandomStorage : ThreadLocal<Random>() {
    override fun initialValue(): Random = Random()
}

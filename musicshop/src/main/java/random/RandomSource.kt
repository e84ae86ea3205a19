package random

import java.io.Serializable
import platform.RandomFactory

/**
 * A source of random numbers.
 */
abstract class RandomSource {
    /**
     * Generates next random [Int].
     */
    public abstract fun nextInt(): Int

    /**
     * The default instance of [RandomSource], which delegates to the platform's default source.
     */
    companion object : RandomSource(), Serializable {
        /**
         * Created once when the companion initializes. Every nextInt call delegates to this one
         * platform instance.
         */
        private val defaultRandom: RandomSource = RandomFactory.instance.defaultRandom()

        override fun nextInt(): Int = defaultRandom.nextInt()

        /**
         * Serializes as [SerializedForm], which resolves back to this instance.
         */
        private fun writeReplace(): Any = SerializedForm

        /**
         * Carries no state, so deserializing always resolves to the single RandomSource companion
         * and never to a copy.
         */
        private object SerializedForm : Serializable {
            private const val serialVersionUID: Long = 0L

            private fun readResolve(): Any = RandomSource
        }
    }
}

package platform

import random.RandomSource
import random.StorageRandom

/**
 * Creates the platform's default [RandomSource].
 */
class RandomFactory {

    fun defaultRandom(): RandomSource = StorageRandom()

    companion object {
        val instance = RandomFactory()
    }
}

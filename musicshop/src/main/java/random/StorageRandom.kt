package random

import java.util.Random

/**
 * Provides the [Random] instance kept in its storage.
 */
class StorageRandom : RandomSourceBase() {
    /**
     * The storage is consulted on every read of random, because the value is fetched in a getter
     * and not stored in a field.
     */
    private val implStorage = RandomStorage()

    override val random: Random get() = implStorage.get()
}

package cache

import java.security.MessageDigest

/**
 * Hashes names, so differently spelled file names can be compared by content.
 */
class CacheManager {

    /**
     * The lowercase hex MD5 digest of the UTF-8 bytes of value.
     */
    fun getHash(value: String): String =
        MessageDigest.getInstance("MD5").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
}

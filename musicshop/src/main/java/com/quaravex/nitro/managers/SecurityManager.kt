/*
 * Encrypts and decrypts strings with a scheme chosen by API level, and checks for root. On API 23
 * and above it uses AES-GCM through CipherWrapper. Below that it keeps an AES key wrapped by a
 * keystore asymmetric pair under MASTER_KEY and stores the wrapped key in private preferences.
 * Initialisation first sets up the keystore wrapper and preferences and then creates the legacy
 * key if none is stored, so legacy calls read a key that already exists.
 */
package com.quaravex.nitro.managers

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.tools.security.CipherWrapper
import com.quaravex.nitro.tools.security.KeyStoreWrapper
import com.scottyab.rootbeer.RootBeer
import java.security.KeyPair
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal object SecurityManager {
    private val sharedPreferences: SharedPreferences
    private val keyStoreWrapper: KeyStoreWrapper

    /**
     * Runs on first use of the object and needs NitroApplication.getInstance() to be available at
     * that point.
     */
    init {
        val application: NitroApplication = NitroApplication.getInstance()
        keyStoreWrapper = KeyStoreWrapper(application, "default_keystore")
        sharedPreferences = NitroApplication.getInstance()
            .getSharedPreferences("secure_settings", Context.MODE_PRIVATE)
        initLegacyKey()
    }

    /**
     * Makes a new symmetric key and an asymmetric pair, wraps the symmetric key with the public
     * key, and persists the Base64 result that the legacy encrypt and decrypt unwrap with the
     * private key.
     */
    private fun createMasterKey() {
        val secretKey: SecretKey = keyStoreWrapper.generateDefaultSymmetricKey()
        val keyPair: KeyPair = keyStoreWrapper.createAndroidKeyStoreAsymmetricKey("MASTER_KEY")
        val encryptedKeyB64: String = CipherWrapper(CipherWrapper.TRANSFORMATION_ASYMMETRIC).wrapKey(secretKey, keyPair.public)
        saveWrappedKey(encryptedKeyB64)
    }

    @JvmStatic
    fun initLegacyKey() {
        // Runs only below API 23 and only when no wrapped key is stored yet, so an existing key
        // survives restarts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && wrappedKey.isBlank()) {
            createMasterKey()
        }
    }

    @JvmStatic
    fun encrypt2(data: String): String {
        // Output from one branch can only be read by the matching branch of decrypt2, which uses
        // the same version check.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) encryptWithAesGcm(data) else encryptLegacy(data)
    }

    @JvmStatic
    fun decrypt2(data: String): String? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) decryptWithAesGcm(data) else decryptLegacy(data)
    }

    private fun encryptWithAesGcm(data: String): String {
        return CipherWrapper(CipherWrapper.TRANSFORMATION_SYMMETRIC).encryptAESGCM(data, true)
    }

    private fun decryptWithAesGcm(data: String): String? {
        try {
            // A tag failure means the data can't be authenticated with the current key; the app
            // restarts and null is returned, while other exceptions propagate.
            return CipherWrapper(CipherWrapper.TRANSFORMATION_SYMMETRIC).decryptAESGCM(data, true)
        } catch (ex: AEADBadTagException) {
            // data can't be authenticated with the stored key: restart the app
            NitroApplication.getInstance().restartApp(true)
            return null
        }
    }

    private fun encryptLegacy(data: String): String {
        val key: KeyPair? = keyStoreWrapper.getAndroidKeyStoreAsymmetricKeyPair("MASTER_KEY")
        val encryptedKeyB64: String = wrappedKey
        val cipherWrapperForAsymmetricKey = CipherWrapper(CipherWrapper.TRANSFORMATION_ASYMMETRIC)
        // Unwraps the stored key with the MASTER_KEY private key on every call; the key is not
        // cached.
        val unwrappedKey: SecretKey = cipherWrapperForAsymmetricKey.unWrapKey(
                encryptedKeyB64, "AES", Cipher.SECRET_KEY, key?.private) as SecretKey
        return CipherWrapper(CipherWrapper.TRANSFORMATION_SYMMETRIC).encrypt(
            data, unwrappedKey, true)
    }

    private fun decryptLegacy(data: String): String {
        val key: KeyPair? = keyStoreWrapper.getAndroidKeyStoreAsymmetricKeyPair("MASTER_KEY")
        val encryptedKeyB64: String = wrappedKey
        val cipherWrapperForAsymmetricKey = CipherWrapper(CipherWrapper.TRANSFORMATION_ASYMMETRIC)
        val unwrappedKey: SecretKey = cipherWrapperForAsymmetricKey
            .unWrapKey(encryptedKeyB64, "AES", Cipher.SECRET_KEY, key?.private) as SecretKey
        return CipherWrapper(CipherWrapper.TRANSFORMATION_SYMMETRIC).decrypt(
            data, unwrappedKey, true)
    }

    private val wrappedKey: String
        /**
         * Returns an empty string when nothing is stored, which is the case initLegacyKey detects
         * with isBlank.
         */
        private get() = sharedPreferences.getString("encryption_key", "") as String

    private fun saveWrappedKey(value: String) {
        sharedPreferences.edit().putString("encryption_key", value).apply()
    }

    /**
     * RootBeer's checks run on IO; if they exceed timeout (60 s by default), withTimeout throws
     * TimeoutCancellationException to the caller.
     */
    suspend fun isRootedDevice(context: Context, timeout: Long = 60000L): Boolean {
        return withContext(Dispatchers.IO) {
            withTimeout(timeout) {
                RootBeer(context).isRooted
            }
        }
    }
}

/*
 * Builds and runs the ciphers used for messages: a fixed-key DES/ECB pair for the legacy format,
 * RSA encryption from a Base64 public key, and AES/CBC from a raw key and IV. Callers get a Cipher
 * from a factory method and hand it to encrypt, decrypt, encryptBytes or decryptBytes. All four
 * finish in synchronizedDoFinal, which locks the Cipher, since the legacy pair are single
 * instances shared by every caller.
 */
package com.jalsatro.blelib

import android.annotation.SuppressLint
import android.util.Base64
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object CryptoUtils {

    private const val LEGACY_PRESHARED_KEY = "PRESHARED-KEY"

    /**
     * SHARED_KEY_CIPHER is a const, so its value is inlined here even though it is declared
     * further down; a plain val there would still be null while these two are initialised.
     */
    internal val LEGACY_DES_ENCRYPTION_CIPHER = getDesCipher(LEGACY_PRESHARED_KEY, Cipher.ENCRYPT_MODE)
    internal val LEGACY_DES_DECRYPTION_CIPHER = getDesCipher(LEGACY_PRESHARED_KEY, Cipher.DECRYPT_MODE)

    private const val SHARED_KEY_CIPHER = "DES/ECB/PKCS5Padding"
    const val RSA_ENCRYPTION_ALGORITHM = "RSA/ECB/PKCS1Padding"
    private const val AES_SHARED_KEY_CIPHER = "AES/CBC/PKCS5Padding"


    @SuppressLint("GetInstance")
    @JvmStatic
    fun getDesCipher(sharedKey: String, encryptionMode: Int): Cipher {
        // DESKeySpec uses only the first 8 bytes of the key string's default-charset encoding and
        // throws InvalidKeyException when there are fewer than 8.
        val keySpec = DESKeySpec(sharedKey.toByteArray())
        val key = SecretKeyFactory.getInstance("DES").generateSecret(keySpec)
        val desCipher = Cipher.getInstance(SHARED_KEY_CIPHER)
        desCipher.init(encryptionMode, key)
        return desCipher
    }

    /**
     * Expects Base64 of a DER X.509 public key; the returned cipher can only encrypt, using PKCS#1
     * v1.5 padding.
     */
    @JvmStatic
    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        InvalidKeySpecException::class,
        NoSuchPaddingException::class
    )
    fun getRsaEncryptionCipher(base64Key: String): Cipher {
        val binaryKey = Base64.decode(base64Key, Base64.DEFAULT)
        val keySpec = X509EncodedKeySpec(binaryKey)
        val keyFactory = KeyFactory.getInstance("RSA")
        val pubKey = keyFactory.generatePublic(keySpec)
        val cipher = Cipher.getInstance(RSA_ENCRYPTION_ALGORITHM)
        cipher.init(Cipher.ENCRYPT_MODE, pubKey)
        return cipher
    }

    /**
     * messageBase64 is Base64 text held as bytes; it is decoded before decryption, and the
     * plaintext becomes a String in the default charset.
     */
    internal fun decrypt(cipher: Cipher, messageBase64: ByteArray): String {
        val receivedEncrypted = Base64.decode(messageBase64, Base64.DEFAULT)
        val decryptedBytes = decryptBytes(cipher, receivedEncrypted)
        return String(decryptedBytes)
    }

    /**
     * Inverse of decrypt; Base64.DEFAULT output wraps lines at 76 characters and ends with a
     * newline.
     */
    internal fun encrypt(cipher: Cipher, message: String): String {
        val messageBytes = message.toByteArray()
        val encryptedBytes = encryptBytes(cipher, messageBytes)
        return Base64.encodeToString(encryptedBytes, Base64.DEFAULT)
    }

    internal fun generateRandomByteArray(size: Int): ByteArray {
        val byteArray = ByteArray(size)
        val secureRandom = SecureRandom()
        secureRandom.nextBytes(byteArray)
        return byteArray
    }

    /**
     * The key must be 16, 24 or 32 bytes and the IV 16 bytes, otherwise init throws.
     */
    fun getAesDecryptionCipher(
        sharedKey: ByteArray,
        iv: ByteArray
    ): Cipher {
        val keySpec = SecretKeySpec(sharedKey, "AES")
        val ivParameterSpec = IvParameterSpec(iv)

        val aesCipher = Cipher.getInstance(AES_SHARED_KEY_CIPHER)
        aesCipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec)
        return aesCipher
    }

    /**
     * The IV in use, whether given or random, can be read back from the returned cipher's iv and
     * must reach the decrypting side.
     */
    internal fun getAesEncryptionCipher(
        sharedKey: ByteArray,
        iv: ByteArray?
    ): Cipher {
        val aesCipher = Cipher.getInstance(AES_SHARED_KEY_CIPHER)
        val secretKey = SecretKeySpec(sharedKey, "AES")
        // A random IV is generated when none is given
        val ivParamSpec = IvParameterSpec(iv ?: generateRandomByteArray(aesCipher.blockSize))
        aesCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParamSpec)
        return aesCipher
    }

    /**
     * Always uses a fresh random IV.
     */
    fun getAesEncryptionCipher(byteArray: ByteArray): Cipher {
        return getAesEncryptionCipher(byteArray, null)
    }

    /**
     * Same call as encryptBytes; the direction comes from the mode the cipher was initialised
     * with.
     */
    internal fun decryptBytes(cipher: Cipher, encryptedBytes: ByteArray): ByteArray {
        return synchronizedDoFinal(cipher, encryptedBytes)
    }

    internal fun encryptBytes(cipher: Cipher, message: ByteArray): ByteArray {
        return synchronizedDoFinal(cipher, message)
    }
}

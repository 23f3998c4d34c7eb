/*
 * Locks the cipher during doFinal so that callers sharing one Cipher never interleave.
 */
@file:JvmName("CryptoUtilsKt")

package com.jalsatro.blelib

import javax.crypto.Cipher

internal fun synchronizedDoFinal(cipher: Cipher, data: ByteArray): ByteArray {
    synchronized(cipher) {
        return cipher.doFinal(data)
    }
}

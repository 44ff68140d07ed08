/*
 * Keeps a single P-256 ECDSA key pair in the Android Keystore under a fixed alias, and signs with
 * it and exports its public key. getOrCreateKeyPair must run first: sign and
 * getPublicKeySpkiDerBase64 look the entry up again on each call and throw when it is absent.
 * Signatures use SHA256withECDSA.
 */
package com.valdaro.mqmsc

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64

object Crypto {
    private const val KEY_ALIAS = "mqmsc_ecdsa_p256"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"

    /**
     * Returns the stored entry when present, so repeated calls give the same key; its public half
     * comes from the entry's certificate.
     */
    fun getOrCreateKeyPair(): KeyPair {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        val entry = ks.getEntry(KEY_ALIAS, null) as? KeyStore.PrivateKeyEntry
        if (entry != null) return KeyPair(entry.certificate.publicKey, entry.privateKey)

        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        ).setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(false)
            .build()
        kpg.initialize(spec)
        return kpg.generateKeyPair()
    }

    fun sign(message: ByteArray): ByteArray {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // The cast throws if no key exists under the alias.
        val priv = (ks.getEntry(KEY_ALIAS, null) as KeyStore.PrivateKeyEntry).privateKey
        val s = Signature.getInstance("SHA256withECDSA")
        s.initSign(priv)
        s.update(message)
        return s.sign()
    }

    fun getPublicKeySpkiDerBase64(): String {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        val pub: PublicKey = (ks.getEntry(KEY_ALIAS, null) as KeyStore.PrivateKeyEntry)
            .certificate.publicKey
        // pub.encoded is the X.509 SubjectPublicKeyInfo DER form, sent as standard padded base64,
        // the format Api.register sends.
        return Base64.getEncoder().encodeToString(pub.encoded)
    }

    fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
}

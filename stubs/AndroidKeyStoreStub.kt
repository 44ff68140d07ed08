// Stand-in for the phone's AndroidKeyStore, which Robolectric lacks: an in-memory KeyStore and an
// EC KeyPairGenerator under the provider name "AndroidKeyStore", with only what Crypto calls.
package com.valdaro.mqmsc.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date

class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore stand-in") {
    private val stored = Collections.synchronizedMap(mutableMapOf<String, KeyStore.PrivateKeyEntry>())

    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", "Store", null, null) {
            override fun newInstance(p: Any?): Any = Store()
        })
        putService(object : Service(this, "KeyPairGenerator", "EC", "Generator", null, null) {
            override fun newInstance(p: Any?): Any = Generator()
        })
    }

    private class PublicKeyCert(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        /**
         * The chain's only certificate is a bare wrapper whose encoding is the public key's SPKI
         * bytes in this stub, whereas AndroidKeyStore returns a self-signed X.509 certificate.
         */
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
        override fun toString() = "certificate of $key"
    }

    private inner class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetEntry(alias: String, p: KeyStore.ProtectionParameter?): KeyStore.Entry? = stored[alias]
        override fun engineGetKey(alias: String, password: CharArray?): Key? = stored[alias]?.privateKey
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = stored[alias]?.certificateChain
        override fun engineGetCertificate(alias: String): Certificate? = stored[alias]?.certificate
        override fun engineContainsAlias(alias: String) = alias in stored
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(stored.keys.toList())
        override fun engineSize() = stored.size
        override fun engineIsKeyEntry(alias: String) = alias in stored
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineDeleteEntry(alias: String) { stored.remove(alias) }
        /**
         * This stub keeps no creation date and throws, unlike AndroidKeyStore, which returns it.
         */
        override fun engineGetCreationDate(alias: String): Date? = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineGetCertificateAlias(cert: Certificate): String? = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    private inner class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun generateKeyPair(): KeyPair {
            val s = spec ?: throw IllegalStateException("not initialized")
            val kpg = KeyPairGenerator.getInstance("EC")
            kpg.initialize(s.algorithmParameterSpec)
            val pair = kpg.generateKeyPair()
            // This stub makes the pair with the JDK's software EC generator and uses only the
            // spec's alias and curve; AndroidKeyStore keeps the private key non-exportable and
            // enforces the spec's purposes and digests.
            stored[s.keystoreAlias] = KeyStore.PrivateKeyEntry(pair.private, arrayOf(PublicKeyCert(pair.public)))
            return pair
        }
    }

    companion object {
        /** Each Robolectric sandbox loads its own copy of this class, so any older one is removed. */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreStub())
        }
    }
}

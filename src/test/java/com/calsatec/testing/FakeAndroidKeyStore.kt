/*
 * Registers an in-memory JCA provider named "AndroidKeyStore", so that the app's requests for that
 * key store, and for AES key generation on it, work on the plain JVM. Both service classes share
 * storedKeys. AesGeneratorSpi files each new key under the alias its spec names, and StoreSpi
 * reads, lists and deletes those same entries. install() has to run before the app first asks for
 * the provider. Certificates are never kept.
 */
package com.calsatec.testing

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * The JVM under Robolectric has no "AndroidKeyStore"; this provider plays the device's key store
 * for the app's AES keys: keys live in memory for the test JVM.
 */
object FakeAndroidKeyStore : Provider("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore for tests") {
    /**
     * JCA builds a new Spi object for each getInstance call, so keys are held here on the object
     * and not in the Spi instances.
     */
    private val storedKeys = Collections.synchronizedMap(mutableMapOf<String, Key>())

    /**
     * JCA creates these services from their class names by reflection, so each needs a public
     * no-argument constructor. AES is the only key generator offered.
     */
    init {
        put("KeyStore.AndroidKeyStore", StoreSpi::class.java.name)
        put("KeyGenerator.AES", AesGeneratorSpi::class.java.name)
    }

    /**
     * A repeat call keeps the current registration. Otherwise any provider of this name is removed
     * and this one is appended, which lookups by name then find.
     */
    fun install() {
        if (Security.getProvider(name) !== this) {
            Security.removeProvider(name)
            Security.addProvider(this)
        }
    }

    class StoreSpi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = storedKeys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = if (storedKeys.containsKey(alias)) Date() else null
        /**
         * Password and chain are ignored, and a second key under the same alias replaces the
         * first.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            storedKeys[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            storedKeys.remove(alias)
        }
        /**
         * Copies the aliases, so the enumeration does not walk the live key set.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(storedKeys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = storedKeys.containsKey(alias)
        override fun engineSize(): Int = storedKeys.size
        override fun engineIsKeyEntry(alias: String): Boolean = storedKeys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Load and store do nothing, so the usual load(null) before use succeeds and nothing
         * reaches disk.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class AesGeneratorSpi : KeyGeneratorSpi() {
        private var alias = ""
        private var size = 256

        override fun engineInit(random: SecureRandom?) = Unit
        /**
         * Any other spec type throws ClassCastException. A keySize of zero or less keeps the
         * current size, which is 256 unless an earlier init changed it.
         */
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            if (spec.keySize > 0) size = spec.keySize
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) {
            size = keysize
        }
        override fun engineGenerateKey(): SecretKey {
            // SunJCE makes an ordinary software key, so the size must be one it accepts. Keeping
            // this same object under the alias lets a later getKey return it.
            val key = KeyGenerator.getInstance("AES", "SunJCE").apply { init(size) }.generateKey()
            storedKeys[alias] = key
            return key
        }
    }
}

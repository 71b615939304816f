/*
 * Talks to a license server over JSON HTTP and keeps a signed license receipt in shared
 * preferences. Each device-bound call first posts the device id to the challenge endpoint, signs
 * "deviceId|nonce" with an RSA key held in the Android keystore, and sends that signature with the
 * request. Receipts from activation, trial, refresh and paid purchases go through verifyAndStore,
 * which checks them against the server public key before committing the receipt and its license
 * fields together. isDeviceActivated and currentPayload later re-verify the stored receipt without
 * network access, and shouldRefresh decides when refresh should contact the server again.
 */
package com.calsatec.data

import com.calsatec.BuildConfig
import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.security.spec.RSAPublicKeySpec
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object LicenseApi {
    private const val BASE_URL = ""
    /**
     * Keystore entry for the device key; ensureDeviceKey creates it on first use and reloads it
     * afterwards, so the same public key is sent to the server until the entry is removed.
     */
    private const val KEY_ALIAS = "calsatec_license_device_key"
    /**
     * Server public key cached as Gson JSON, consulted when BuildConfig carries no modulus.
     */
    private const val PUBLIC_KEY_PREF = "license_server_public_key"
    private const val RECEIPT_PREF = "activation_receipt"
    /**
     * Holds the order id from createPurchaseOrder until purchaseStatus reports the order as paid
     * and stored, or as expired.
     */
    private const val PENDING_PURCHASE_PREF = "pending_license_purchase_order"

    private val gson = Gson()
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * Connect and read limits apply per phase, while callTimeout caps the whole request at 30
     * seconds; a timeout surfaces as a failed Result in the callers.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Any exception, whether network, HTTP error, recovered-code rejection or receipt
     * verification, becomes a failed Result. The code is sent trimmed and, after success, stored
     * trimmed and uppercased.
     */
    suspend fun activate(
        context: Context,
        prefs: PreferencesManager,
        code: String
    ): Result<LicenseReceiptResult> = withContext(Dispatchers.IO) {
        runCatching {
            val deviceId = prefs.deviceId
            // Must run before verifyAndStore replaces the receipt, so it reflects the state before
            // this call; it also rewrites the activated flag as a side effect.
            val hadActivation = isDeviceActivated(prefs, deviceId)
            val keyPair = ensureDeviceKey()
            val serverKey = resolveServerPublicKey(prefs)
            val challenge = postJson("/api/v1/licenses/challenge", mapOf("deviceId" to deviceId), null, ChallengeResponse::class.java)
            // The nonce ties the signature to this one challenge, so each request needs a fresh
            // challenge.
            val signature = signedRequest(deviceId, challenge.nonce, keyPair)
            // The cast holds for the RSA pair from ensureDeviceKey. The modulus goes out as
            // lowercase hex with no prefix and the exponent in decimal, e.g. 65537 becomes
            // "65537".
            val rsaPublic = keyPair.public as RSAPublicKey
            val result = postJson(
                "/api/v1/licenses/activate",
                linkedMapOf(
                    "code" to code.trim(),
                    "deviceId" to deviceId,
                    "publicModulusHex" to rsaPublic.modulus.toString(16),
                    "publicExponent" to rsaPublic.publicExponent.toString(),
                    "nonce" to challenge.nonce,
                    "signature" to signature
                ),
                null,
                LicenseReceiptResult::class.java
            )
            // A recovered receipt on an already activated device means the code
            // adds no further license time.
            if (result.recovered && hadActivation) {
                throw IllegalStateException("该激活码已使用，授权期限未增加")
            }
            // If verification fails, require throws here, so neither the receipt nor
            // activation_code is written.
            verifyAndStore(prefs, result, serverKey)
            prefs.prefs.edit()
                .putString("activation_code", code.trim().uppercase())
                .commit()
            result
        }
    }

    /**
     * The verify timestamp is written before the server call, so shouldRefresh's 60-second
     * interval counts from the attempt whether it succeeds or fails.
     */
    suspend fun refresh(
        context: Context,
        prefs: PreferencesManager
    ): Result<LicenseReceiptResult> = withContext(Dispatchers.IO) {
        val receipt = prefs.prefs.getString(RECEIPT_PREF, "").orEmpty()
        prefs.prefs.edit().putLong("last_license_verify_at", System.currentTimeMillis()).apply()
        val result = runCatching {
            // A missing receipt fails before any network call, and its message contains none of
            // the clearing keywords, so nothing is cleared.
            require(receipt.isNotBlank()) { "未找到本机授权凭证" }
            val deviceId = prefs.deviceId
            val keyPair = ensureDeviceKey()
            val serverKey = resolveServerPublicKey(prefs)
            val challenge = postJson("/api/v1/licenses/challenge", mapOf("deviceId" to deviceId), null, ChallengeResponse::class.java)
            val signature = signedRequest(deviceId, challenge.nonce, keyPair)
            val refreshed = postJson(
                "/api/v1/licenses/refresh",
                linkedMapOf(
                    "receipt" to receipt,
                    "deviceId" to deviceId,
                    "nonce" to challenge.nonce,
                    "signature" to signature
                ),
                null,
                LicenseReceiptResult::class.java
            )
            verifyAndStore(prefs, refreshed, serverKey)
            refreshed
        }
        val error = result.exceptionOrNull()
        // Only clear the stored receipt when the failure says the license is
        // revoked, expired or no longer bound; other failures keep it.
        if (error != null) {
            // Lowercasing makes the keyword match case-insensitive.
            val message = (error.message ?: "").lowercase()
            // Rereading the receipt keeps a receipt that another call stored while this one was
            // running from being cleared.
            val currentReceipt = prefs.prefs.getString(RECEIPT_PREF, "").orEmpty()
            if (currentReceipt == receipt && (
                    message.contains("revoked") || message.contains("expired") ||
                    message.contains("no longer bound")
                )) {
                clear(prefs)
            }
        }
        result
    }

    /**
     * Plain GET with no device key, challenge or signature.
     */
    suspend fun purchaseConfig(): Result<LicensePurchaseConfig> = withContext(Dispatchers.IO) {
        runCatching { getJson("/api/v1/licenses/purchase/config", LicensePurchaseConfig::class.java) }
    }

    /**
     * Same challenge-and-sign flow as activate, without a code and without the recovered-receipt
     * check, so any verified receipt returned is stored.
     */
    suspend fun startTrial(
        prefs: PreferencesManager
    ): Result<LicenseReceiptResult> = withContext(Dispatchers.IO) {
        runCatching {
            val deviceId = prefs.deviceId
            val keyPair = ensureDeviceKey()
            val serverKey = resolveServerPublicKey(prefs)
            val challenge = postJson(
                "/api/v1/licenses/challenge",
                mapOf("deviceId" to deviceId),
                null,
                ChallengeResponse::class.java
            )
            val rsaPublic = keyPair.public as RSAPublicKey
            val result = postJson(
                "/api/v1/licenses/trial/start",
                linkedMapOf(
                    "deviceId" to deviceId,
                    "publicModulusHex" to rsaPublic.modulus.toString(16),
                    "publicExponent" to rsaPublic.publicExponent.toString(),
                    "nonce" to challenge.nonce,
                    "signature" to signedRequest(deviceId, challenge.nonce, keyPair)
                ),
                null,
                LicenseReceiptResult::class.java
            )
            verifyAndStore(prefs, result, serverKey)
            result
        }
    }

    /**
     * No server key is resolved because no receipt is verified here. A blank orderId is not
     * stored, leaving any earlier pending id in place.
     */
    suspend fun createPurchaseOrder(
        prefs: PreferencesManager
    ): Result<LicensePurchaseOrder> = withContext(Dispatchers.IO) {
        runCatching {
            val deviceId = prefs.deviceId
            val keyPair = ensureDeviceKey()
            val challenge = postJson(
                "/api/v1/licenses/challenge",
                mapOf("deviceId" to deviceId),
                null,
                ChallengeResponse::class.java
            )
            val rsaPublic = keyPair.public as RSAPublicKey
            val order = postJson(
                "/api/v1/licenses/purchase/create",
                linkedMapOf(
                    "deviceId" to deviceId,
                    "publicModulusHex" to rsaPublic.modulus.toString(16),
                    "publicExponent" to rsaPublic.publicExponent.toString(),
                    "nonce" to challenge.nonce,
                    "signature" to signedRequest(deviceId, challenge.nonce, keyPair)
                ),
                null,
                LicensePurchaseOrder::class.java
            )
            if (order.orderId.isNotBlank()) {
                prefs.prefs.edit().putString(PENDING_PURCHASE_PREF, order.orderId).apply()
            }
            order
        }
    }

    /**
     * A paid order carrying a receipt and license is stored like an activation. The pending id is
     * removed only after verifyAndStore succeeds, so a failed verification leaves it for another
     * poll. Statuses other than paid or expired leave it untouched.
     */
    suspend fun purchaseStatus(
        prefs: PreferencesManager,
        orderId: String
    ): Result<LicensePurchaseOrder> = withContext(Dispatchers.IO) {
        runCatching {
            val deviceId = prefs.deviceId
            val keyPair = ensureDeviceKey()
            val serverKey = resolveServerPublicKey(prefs)
            val challenge = postJson(
                "/api/v1/licenses/challenge",
                mapOf("deviceId" to deviceId),
                null,
                ChallengeResponse::class.java
            )
            val rsaPublic = keyPair.public as RSAPublicKey
            val order = postJson(
                "/api/v1/licenses/purchase/status",
                linkedMapOf(
                    "orderId" to orderId,
                    "deviceId" to deviceId,
                    "publicModulusHex" to rsaPublic.modulus.toString(16),
                    "publicExponent" to rsaPublic.publicExponent.toString(),
                    "nonce" to challenge.nonce,
                    "signature" to signedRequest(deviceId, challenge.nonce, keyPair)
                ),
                null,
                LicensePurchaseOrder::class.java
            )
            if (order.status.equals("paid", true) &&
                order.receipt.isNotBlank() &&
                order.license != null
            ) {
                verifyAndStore(
                    prefs,
                    LicenseReceiptResult(order.receipt, order.license, order.recovered),
                    serverKey
                )
                prefs.prefs.edit().remove(PENDING_PURCHASE_PREF).apply()
            } else if (order.status.equals("expired", true)) {
                prefs.prefs.edit().remove(PENDING_PURCHASE_PREF).apply()
            }
            order
        }
    }

    /**
     * Blank when no order is pending.
     */
    fun pendingPurchaseOrderId(prefs: PreferencesManager): String =
        prefs.prefs.getString(PENDING_PURCHASE_PREF, "").orEmpty()

    /**
     * Offline check with no server call. It fails when the receipt is missing, bound to another
     * device id, or fails signature verification. Otherwise it requires status "active" in any
     * case, an unexpired license and a current time before offlineUntil. Every path writes its
     * outcome through setActivated.
     */
    fun isDeviceActivated(prefs: PreferencesManager, deviceId: String): Boolean {
        val receipt = prefs.prefs.getString(RECEIPT_PREF, "").orEmpty()
        if (receipt.isBlank()) {
            prefs.setActivated(false); return false
        }
        // activation_device is written by verifyAndStore from the license's deviceId.
        if (prefs.prefs.getString("activation_device", null) != deviceId) {
            prefs.setActivated(false); return false
        }
        val payload = verifyReceipt(prefs, receipt) ?: run {
            prefs.setActivated(false); return false
        }
        val now = System.currentTimeMillis()
        val expiresAt = payload.licenseExpiresAt
        val valid = payload.status.equals("active", true) &&
            (expiresAt <= 0L || now < expiresAt) &&
            now < payload.offlineUntil
        prefs.setActivated(valid)
        return valid
    }

    /**
     * True when any one condition holds. Example: last verify 30 s ago, refreshAfter in the future
     * and schema 2 give false; at 60 s the interval alone gives true. A schema below 2, including
     * when none is stored, forces a refresh.
     */
    fun shouldRefresh(prefs: PreferencesManager): Boolean {
        val now = System.currentTimeMillis()
        val last = prefs.prefs.getLong("last_license_verify_at", 0L)
        val intervalElapsed = now - last >= 60_000L
        val refreshAfter = prefs.prefs.getLong("activation_refresh_after", 0L)
        val refreshAfterLegacyUpgrade =
            prefs.prefs.getInt("activation_time_schema", 0) < 2
        return refreshAfterLegacyUpgrade || refreshAfter <= now || intervalElapsed
    }

    /**
     * Removes only the flag and the receipt; the other activation_* values, the cached server key
     * and any pending order stay. apply writes asynchronously.
     */
    fun clear(prefs: PreferencesManager) {
        prefs.prefs.edit()
            .putBoolean("is_activated", false)
            .remove(RECEIPT_PREF)
            .apply()
    }

    /**
     * Null when no receipt is stored or verification fails; no server key is fetched.
     */
    fun currentPayload(prefs: PreferencesManager): LicensePayload? =
        verifyReceipt(prefs, prefs.prefs.getString(RECEIPT_PREF, "").orEmpty())

    /**
     * Creates a 2048-bit RSA key restricted to SHA-256 with PKCS#1 signature padding. The public
     * half comes from the keystore certificate, and the private key is a keystore handle loaded
     * with no password.
     */
    private fun ensureDeviceKey(): KeyPair {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore").apply {
                initialize(
                    KeyGenParameterSpec.Builder(
                        KEY_ALIAS,
                        KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
                    ).setKeySize(2048)
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                        .build()
                )
                generateKeyPair()
            }
        }
        return KeyPair(
            keyStore.getCertificate(KEY_ALIAS).publicKey,
            keyStore.getKey(KEY_ALIAS, null) as PrivateKey
        )
    }

    /**
     * Signs the UTF-8 bytes of deviceId and nonce joined by "|". The output is URL-safe Base64
     * with no padding or line breaks, e.g. a 256-byte signature becomes 342 characters.
     */
    private fun signedRequest(deviceId: String, nonce: String, keyPair: KeyPair): String {
        val signature = Signature.getInstance("").apply {
            initSign(keyPair.private)
            update("$deviceId|$nonce".toByteArray(Charsets.UTF_8))
        }.sign()
        return Base64.encodeToString(signature, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    /**
     * Order of preference: the BuildConfig modulus, then the cached key, then a fetch from the
     * server that is cached for next time. Once cached, the key is reused without fetching again.
     */
    private fun resolveServerPublicKey(prefs: PreferencesManager): LicensePublicKey {
        val configured = BuildConfig.LICENSE_PUBLIC_MODULUS.trim()
        if (configured.isNotBlank()) {
            return LicensePublicKey(modulusHex = configured, exponent = BuildConfig.LICENSE_PUBLIC_EXPONENT)
        }
        val cached = prefs.prefs.getString(PUBLIC_KEY_PREF, "").orEmpty()
        if (cached.isNotBlank()) return gson.fromJson(cached, LicensePublicKey::class.java)
        val fetched = getJson("/api/v1/licenses/public-key", LicensePublicKey::class.java)
        prefs.prefs.edit().putString(PUBLIC_KEY_PREF, gson.toJson(fetched)).apply()
        return fetched
    }

    /**
     * Rejects a receipt that fails verification or whose payload names a different license id or
     * device id than the accompanying license object.
     */
    private fun verifyAndStore(prefs: PreferencesManager, result: LicenseReceiptResult, publicKey: LicensePublicKey) {
        val payload = verifyReceiptWithKey(result.receipt, publicKey)
        require(payload != null && payload.licenseId == result.license.licenseId &&
            payload.deviceId == result.license.deviceId
        ) { "" }
        // Prefer the server activation time, then the locally stored one, then
        // the receipt issue time.
        val previousActivationTime = prefs.prefs.getLong("activation_time", 0L)
        // Example: activatedAt 0 with a stored activation_time of 5000 keeps 5000; if both are 0,
        // issuedAt is used.
        val activationTime = result.license.activatedAt.takeIf { it > 0L }
            ?: previousActivationTime.takeIf { it > 0L }
            ?: result.license.issuedAt
        // Schema 2 marks the receipt as stored by this method, which stops shouldRefresh from
        // forcing a refresh on that ground.
        val written = prefs.prefs.edit()
            .putBoolean("is_activated", true)
            .putString(RECEIPT_PREF, result.receipt)
            .putString("activation_device", result.license.deviceId)
            .putInt("activation_months", result.license.planMonths)
            .putInt("activation_days", result.license.planDays)
            .putLong("activation_time", activationTime)
            .putInt("activation_time_schema", 2)
            .putLong("activation_expiry", result.license.licenseExpiresAt)
            .putLong("activation_refresh_after", result.license.refreshAfter)
            .putLong("activation_offline_until", result.license.offlineUntil)
            .commit()
        // commit returns false when the write fails, which require turns into a failed Result.
        require(written) { "" }
    }

    /**
     * Unlike resolveServerPublicKey, this never fetches a key; with no BuildConfig modulus and no
     * cached key it returns null.
     */
    private fun verifyReceipt(prefs: PreferencesManager, receipt: String): LicensePayload? {
        if (receipt.isBlank()) return null
        val configuredKey = BuildConfig.LICENSE_PUBLIC_MODULUS.trim()
        val publicKey = if (configuredKey.isNotBlank()) {
            LicensePublicKey(modulusHex = configuredKey, exponent = BuildConfig.LICENSE_PUBLIC_EXPONENT)
        } else {
            prefs.prefs.getString(PUBLIC_KEY_PREF, "").orEmpty()
                .takeIf { it.isNotBlank() }
                ?.let { gson.fromJson(it, LicensePublicKey::class.java) }
        } ?: return null
        return verifyReceiptWithKey(receipt, publicKey)
    }

    /**
     * The receipt holds an encoded payload followed by an encoded signature. The signature is
     * checked over the ASCII text of the encoded payload, not its decoded bytes, using the RSA key
     * built from the hex modulus and the integer exponent. Any failure is logged and yields null.
     */
    private fun verifyReceiptWithKey(receipt: String, publicKey: LicensePublicKey): LicensePayload? = runCatching {
        val parts = receipt.split(*charArrayOf(), limit = 2)
        require(parts.size == 2 && publicKey.modulusHex.isNotBlank())
        // The second part decodes to the raw signature bytes.
        val payloadBytes = decodeBase64Url(parts[1])
        val signature = Signature.getInstance(publicKey.algorithm).apply {
            initVerify(
                KeyFactory.getInstance("RSA").generatePublic(
                    RSAPublicKeySpec(BigInteger(publicKey.modulusHex, 16), BigInteger.valueOf(publicKey.exponent.toLong()))
                )
            )
            update(parts[0].toByteArray(Charsets.US_ASCII))
        }
        require(signature.verify(payloadBytes)) { "Receipt signature mismatch" }
        // The payload is decoded and parsed only after the signature has matched.
        gson.fromJson(String(decodeBase64Url(parts[0]), Charsets.UTF_8), LicensePayload::class.java)
    }.getOrElse {
        Log.e("", "Stored receipt verification failed", it)
        null
    }

    /**
     * Restores stripped padding: a 10-character value gets (4 - 2) % 4 = 2 '=' signs, and a
     * 12-character value gets (4 - 0) % 4 = 0.
     */
    private fun decodeBase64Url(value: String): ByteArray =
        Base64.decode(value + "=".repeat((4 - value.length % 4) % 4), Base64.URL_SAFE)

    /**
     * Blocks the calling thread; the public suspend functions call it on Dispatchers.IO. The body
     * is read before the status check so an error body can feed errorMessage, and use closes the
     * response on every path.
     */
    private fun <T> getJson(path: String, type: Class<T>): T {
        val url = BASE_URL.trimEnd(*charArrayOf()) + path
        val request = Request.Builder().url(url).get().header("Accept", "application/json").build()
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw IllegalStateException(errorMessage(body, response.code))
            return gson.fromJson(body, type)
        }
    }

    /**
     * The body goes through Gson, and the linkedMapOf bodies keep their field order in the JSON.
     * An Authorization bearer header is added only for a non-blank token.
     */
    private fun <T> postJson(path: String, body: Any, token: String?, type: Class<T>): T {
        val url = BASE_URL.trimEnd(*charArrayOf()) + path
        val builder = Request.Builder().url(url)
            .post(gson.toJson(body).toRequestBody(jsonType))
            .header("Accept", "application/json")
        if (!token.isNullOrBlank()) {
            builder.header("Authorization", "Bearer $token")
        }
        val request = builder.build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw IllegalStateException(errorMessage(text, response.code))
            return gson.fromJson(text, type)
        }
    }

    /**
     * Unknown error codes fall back to the server message, then the code itself, then "HTTP" plus
     * the status. A body that is empty or not JSON throws inside runCatching and yields, e.g.,
     * "HTTP 503".
     */
    private fun errorMessage(body: String, status: Int): String = runCatching {
        val error = gson.fromJson(body, LicenseHttpError::class.java)
        when (error.error) {
            "invalid_code" -> ""
            "code_used" -> "激活码已被其他设备使用"
            "code_expired" -> "激活码已过期"
            "license_revoked" -> "授权已被吊销"
            "license_expired" -> ""
            "device_key_mismatch" -> ""
            else -> error.message.ifBlank { error.error }.ifBlank { "HTTP $status" }
        }
    }.getOrDefault("HTTP $status")
}

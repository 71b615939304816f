/*
 * Talks to the account backend over HTTP with OkHttp and keeps the signed-in session in
 * PreferencesManager. Login and registration go through authenticate, which parses the reply into
 * an AppAccountSession and saves it. ensureValid later refreshes that session under a mutex, so a
 * caller that waited on the lock first sees any refresh done meanwhile. All network work runs on
 * Dispatchers.IO through the private post and get helpers, which turn non-2xx replies into
 * HttpStatusException. The UI can watch two shared flows: connectionStatus, driven by a failure
 * counter, and sessionExpired, raised when the server rejects a refresh token.
 */
package com.calsatec.data

import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Being a singleton, the HTTP clients, failure counter, mutex and flows are shared by every caller
 * in the process.
 */
object AppAccountApi {
    /**
     * token is copied from the request rather than read from the reply, while code, inviterName
     * and expiresAt must all be present in the reply or parsing fails.
     */
    data class Invitation(
        val code: String,
        val inviterName: String,
        val token: String,
        val expiresAt: Long
    )

    /** The backend base; PreferencesManager keeps it equal to the remote-content-URL preference. */
    @Volatile
    var baseUrl: String = com.calsatec.BuildConfig.REMOTE_CONTENT_BASE_URL

    /**
     * An empty value means there is nothing to show; it holds a message only after repeated
     * failures.
     */
    private val _connectionStatus = MutableStateFlow("")
    val connectionStatus: StateFlow<String> = _connectionStatus.asStateFlow()
    private var consecutiveConnectionFailures = 0

    @Synchronized
    fun reportConnectionFailure() {
        consecutiveConnectionFailures += 1
        // One failure leaves the status as it is; a second failure in a row, with no success
        // between, sets the message. Further failures set it again.
        if (consecutiveConnectionFailures >= 2) {
            _connectionStatus.value = "暂时无法连接服务器，登录状态已保留，请检查网络后重试"
        }
    }

    /**
     * Any success resets the count to zero and clears the message, so the next failure starts
     * counting from one again.
     */
    @Synchronized
    fun reportConnectionSuccess() {
        consecutiveConnectionFailures = 0
        _connectionStatus.value = ""
    }

    /**
     * Only ensureValid sets this, after a 401/403 refresh that really cleared the stored session;
     * dismissSessionExpired or a later login/register sets it back to false.
     */
    private val _sessionExpired = MutableStateFlow(false)
    val sessionExpired: StateFlow<Boolean> = _sessionExpired.asStateFlow()
    /**
     * Serializes refreshes in ensureValid.
     */
    private val refreshMutex = Mutex()
    private val gson = Gson()
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    fun dismissSessionExpired() {
        _sessionExpired.value = false
    }

    /**
     * Derived with newBuilder, so it shares the main client's connection pool but gives up faster:
     * at most 8 seconds for the whole health call.
     */
    private val connectionCheckClient = client.newBuilder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .callTimeout(8, TimeUnit.SECONDS)
        .build()

    /**
     * Any HTTP error, blank reply or missing field comes back as Result.failure instead of being
     * thrown.
     */
    suspend fun resolveInvitation(token: String): Result<Invitation> =
        withContext(Dispatchers.IO) {
            runCatching {
                val body = JSONObject().put("token", token)
                val raw = post("/api/v1/referrals/resolve", body)
                val root = JSONObject(raw)
                Invitation(
                    code = root.getString("code"),
                    inviterName = root.getString("inviterName"),
                    token = token,
                    expiresAt = root.getLong("expiresAt")
                )
            }
        }

    /**
     * Builds its URL from the stored preference, not from baseUrl. Whatever it returns also feeds
     * the failure counter.
     */
    suspend fun checkConnection(preferences: PreferencesManager): Boolean =
        withContext(Dispatchers.IO) {
            try {
                val body = Request.Builder()
                    .url("${preferences.getRemoteContentUrl().trimEnd(*charArrayOf())}/health")
                    .header("Accept", "application/json")
                    .get()
                    .build()
                connectionCheckClient.newCall(body).execute().use { response ->
                    val raw = response.body?.string().orEmpty()
                    val ok = response.isSuccessful && JSONObject(raw).optString("status") == ""
                    if (ok) reportConnectionSuccess() else reportConnectionFailure()
                    ok
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                reportConnectionFailure()
                false
            }
        }

    /**
     * Reads the stored session only; there is no network call and no check of its expiry.
     */
    fun current(preferences: PreferencesManager): AppAccountSession? = preferences.getAppAccountSession()

    suspend fun login(preferences: PreferencesManager, email: String, password: String): Result<AppAccountSession> {
        // Email is trimmed but the password is sent exactly as typed.
        val body = JSONObject()
            .put("email", email.trim())
            .put("password", password)
        return authenticate(preferences, "/api/v1/app/auth/login", body)
    }

    suspend fun register(
        preferences: PreferencesManager,
        email: String,
        password: String,
        displayName: String,
        verificationCode: String,
        inviteCode: String = "",
        inviteToken: String = ""
    ): Result<AppAccountSession> {
        val body = JSONObject()
            .put("email", email.trim())
            .put("password", password)
            .put("display_name", displayName.trim())
            .put("verification_code", verificationCode.trim())
            .put("invite_code", inviteCode.trim())
            .put("invite_token", inviteToken.takeIf(String::isNotBlank) ?: JSONObject.NULL)
        return authenticate(preferences, "/api/v1/app/auth/register", body)
    }

    suspend fun emailVerificationEnabled(): Result<Boolean> =
        withContext(Dispatchers.IO) {
            runCatching {
                val raw = get("/api/v1/auth/email/status")
                // A reply without "enabled" is treated as disabled.
                JSONObject(raw).optBoolean("enabled", false)
            }
        }

    suspend fun sendEmailCode(email: String, purpose: String): Result<String> =
        withContext(Dispatchers.IO) {
            runCatching {
                val body = JSONObject()
                    .put("email", email.trim())
                    .put("purpose", purpose)
                val raw = post("/api/v1/auth/email/send-code", body)
                JSONObject(raw).optString("message").ifBlank { "验证码已发送，请检查邮箱" }
            }
        }

    suspend fun resetPassword(email: String, verificationCode: String, newPassword: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val body = JSONObject()
                    .put("email", email.trim())
                    .put("verification_code", verificationCode.trim())
                    .put("new_password", newPassword)
                // The reply is discarded, but post still fails on a blank body because allowEmpty
                // stays false.
                post("/api/v1/auth/password/reset", body)
                Unit
            }
        }

    /**
     * Returns a usable session, refreshing it at most once per lock hold. force and
     * rejectedAccessToken are handed to canReuseAccountSession, which decides whether the stored
     * session can be returned as it is.
     */
    suspend fun ensureValid(
        preferences: PreferencesManager,
        force: Boolean = false,
        rejectedAccessToken: String? = null
    ): Result<AppAccountSession> =
        withContext(Dispatchers.IO) {
            // Taken before the lock so the result can be compared with what is stored once the
            // lock is held.
            val snapshot = preferences.getAppAccountSession()
                ?: return@withContext Result.failure(
                    IllegalStateException("")
                )
            refreshMutex.withLock {
                // Re-read under the lock: another caller may have refreshed or cleared the session meanwhile.
                val current = preferences.getAppAccountSession()
                    ?: return@withLock Result.failure(
                        IllegalStateException("")
                    )
                // If a different user signed in while this caller waited, it fails rather than
                // refreshing that user's session.
                if (current.user.id != snapshot.user.id) {
                    return@withLock Result.failure(
                        IllegalStateException("")
                    )
                }
                if (canReuseAccountSession(
                        initialRefreshToken = snapshot.refreshToken,
                        currentRefreshToken = current.refreshToken,
                        currentAccessToken = current.accessToken,
                        expiresAt = current.expiresAt,
                        now = System.currentTimeMillis(),
                        force = force,
                        rejectedAccessToken = rejectedAccessToken
                    )
                ) {
                    // Reuse returns without a network call and leaves both flows untouched.
                    return@withLock Result.success(current)
                }
                runCatching {
                    val body = JSONObject().put("refresh_token", current.refreshToken)
                    val raw = post("/api/v1/app/auth/refresh", body)
                    val refreshed = parseSession(raw)
                    // The refresh token that was sent is passed along. When the store reports
                    // false, the new session is not returned and the call fails.
                    if (!preferences.replaceAppAccountSession(current.refreshToken, refreshed)) {
                        throw IllegalStateException("")
                    }
                    reportConnectionSuccess()
                    refreshed
                }.onFailure { error ->
                    if (error is kotlinx.coroutines.CancellationException) throw error
                    // Session expiry is signalled only when the server answered 401/403 and the
                    // session that was refreshed is still the stored one. The server was
                    // reachable, so the connection counts as healthy.
                    if (error is HttpStatusException && setOf(401, 403).contains(error.statusCode) &&
                        preferences.clearAppAccountSessionIfCurrent(current.refreshToken)
                    ) {
                        reportConnectionSuccess()
                        _sessionExpired.value = true
                    } else if (error is IOException || (error is HttpStatusException && error.statusCode >= 500)) {
                        reportConnectionFailure()
                    }
                }
            }
        }

    suspend fun logout(preferences: PreferencesManager) {
        withContext(Dispatchers.IO) {
            val refreshToken = preferences.getAppAccountSession()?.refreshToken.orEmpty()
            // A failing server call is ignored, so the local session below is cleared in every
            // case that reaches that line.
            if (refreshToken.isNotBlank()) {
                runCatching {
                    // allowEmpty lets a blank logout reply pass.
                    post("/api/v1/app/auth/logout", JSONObject().put("refresh_token", refreshToken), allowEmpty = true)
                }
            }
            preferences.clearAppAccountSession()
            reportConnectionSuccess()
        }
    }

    private suspend fun authenticate(
        preferences: PreferencesManager,
        path: String,
        body: JSONObject
    ): Result<AppAccountSession> = withContext(Dispatchers.IO) {
        runCatching {
            val raw = post(path, body)
            parseAndSave(preferences, raw)
        }
    }

    /**
     * Also lowers sessionExpired, so a leftover expiry notice is cleared by a successful login or
     * registration.
     */
    private fun parseAndSave(preferences: PreferencesManager, raw: String): AppAccountSession {
        val session = parseSession(raw)
        preferences.saveAppAccountSession(session)
        reportConnectionSuccess()
        _sessionExpired.value = false
        return session
    }

    private fun parseSession(raw: String): AppAccountSession {
        val root = JSONObject(raw)
        // Seconds, defaulting to 3600 and floored at 60. For example, expiresIn 30 becomes 60, so
        // expiresAt = now + 60000 ms; a missing field gives now + 3600000 ms.
        val expiresIn = root.optLong("expiresIn", 3600L).coerceAtLeast(60L)
        // A missing user object yields empty id, email and displayName and 0.0 credits rather than
        // an error.
        val user = root.optJSONObject("user") ?: JSONObject()
        val session = AppAccountSession(
            accessToken = root.optString("accessToken"),
            refreshToken = root.optString("refreshToken"),
            expiresAt = System.currentTimeMillis() + expiresIn * 1000L,
            user = AppAccountUser(
                id = user.optString("id"),
                email = user.optString("email"),
                displayName = user.optString("displayName"),
                credits = user.optDouble("credits", 0.0)
            )
        )
        // Throws IllegalArgumentException, which the callers' runCatching turns into a failed
        // Result.
        require(session.accessToken.isNotBlank() && session.refreshToken.isNotBlank()) {
            ""
        }
        return session
    }

    /**
     * baseUrl is read on every call, and trailing slashes are stripped so that "host/" plus
     * "/api/..." joins with a single slash.
     */
    private fun post(path: String, body: JSONObject, allowEmpty: Boolean = false): String {
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + path)
            .post(body.toString().toRequestBody(jsonType))
            .header("Accept", "application/json")
            .build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // The message comes from the JSON "detail" field when there is one. Otherwise it
                // is the status code; for example, a 502 with an HTML body gives the message
                // "502".
                val detail = runCatching { JSONObject(raw).optString("detail") }.getOrDefault("")
                throw HttpStatusException(
                    response.code,
                    detail.ifBlank { "${response.code}" }
                )
            }
            // Only logout passes allowEmpty; every other caller needs a non-blank body to parse.
            if (!allowEmpty && raw.isBlank()) {
                throw IllegalStateException("服务器返回为空")
            }
            return raw
        }
    }


    @Throws(IOException::class)
    private fun get(path: String): String {
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + path)
            .get()
            .header("Accept", "application/json")
            .build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val detail = runCatching { JSONObject(raw).optString("detail") }.getOrDefault("")
                throw HttpStatusException(
                    response.code,
                    detail.ifBlank { "${response.code}" }
                )
            }
            // Unlike post, there is no allowEmpty option: a blank body always fails.
            if (raw.isBlank()) {
                throw IllegalStateException("服务器返回为空")
            }
            return raw
        }
    }

    /**
     * Extends IllegalStateException and keeps the status code so ensureValid can tell 401/403 from
     * 5xx replies.
     */
    private class HttpStatusException(val statusCode: Int, message: String) : IllegalStateException(message)
}

package com.calsatec.data

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.google.gson.Gson
import com.calsatec.model.ApiConfig
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.text.Charsets

class PreferencesManager(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("", 0)
    private val gson = Gson()

    private val invitationPrefs: SharedPreferences = context.getSharedPreferences("", 0)

    internal val appContext: Context
        get() = context.applicationContext

    private fun apiSecretKey(): SecretKey {
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            KEYSTORE,
        )
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        generator.init(spec)
        return generator.generateKey()
    }

    private fun encryptApiJson(value: String): String {
        return runCatching {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, apiSecretKey())
            }
            Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
                .let { iv ->
                    val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
                    "$iv:${Base64.encodeToString(encrypted, Base64.NO_WRAP)}"
                }
        }.getOrDefault("")
    }

    private fun decryptApiJson(value: String): String? {
        return runCatching {
            val parts = value.split(*charArrayOf(), limit = 2)
            require(parts.size == 2)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(
                    Cipher.DECRYPT_MODE,
                    apiSecretKey(),
                    GCMParameterSpec(GCM_TAG_BITS, Base64.decode(parts[0], Base64.NO_WRAP)),
                )
            }
            String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), Charsets.UTF_8)
        }.getOrNull()
    }

    // Falls back to plain storage under the legacy key when encryption is unavailable.
    private fun saveEncryptedJson(secureKey: String, legacyKey: String, json: String) {
        val encrypted = encryptApiJson(json)
        prefs.edit()
            .apply {
                if (encrypted.isNotBlank()) {
                    putString(secureKey, encrypted)
                    remove(legacyKey)
                } else {
                    putString(legacyKey, json)
                }
            }
            .apply()
    }

    // Reads the encrypted value, migrating a legacy plain value to encrypted storage.
    private fun readEncryptedJson(secureKey: String, legacyKey: String): String? {
        prefs.getString(secureKey, null)?.takeIf { it.isNotBlank() }?.let {
            return decryptApiJson(it)
        }
        val legacy = prefs.getString(legacyKey, null) ?: return null
        saveEncryptedJson(secureKey, legacyKey, legacy)
        return legacy
    }

    fun pendingInvitationToken(): String {
        if (invitationPrefs.getLong("expiresAt", 0L) <= System.currentTimeMillis()) {
            clearPendingInvitation()
        }
        return invitationPrefs.getString("token", "").orEmpty()
    }

    fun savePendingInvitation(token: String, expiresAt: Long) {
        invitationPrefs.edit().putString("token", token).putLong("expiresAt", expiresAt).commit()
    }

    fun clearPendingInvitation() {
        invitationPrefs.edit().clear().commit()
    }

    fun isLightTheme(): Boolean = prefs.getBoolean("light_theme", false)

    fun saveLightTheme(enabled: Boolean) {
        prefs.edit().putBoolean("light_theme", enabled).apply()
    }

    fun hasRequestedNotificationPermission(): Boolean =
        prefs.getBoolean("notification_permission_requested", false)

    fun markNotificationPermissionRequested() {
        prefs.edit().putBoolean("notification_permission_requested", true).apply()
    }

    fun isActivated(): Boolean = prefs.getBoolean("is_activated", false)

    fun setActivated(activated: Boolean) {
        prefs.edit().putBoolean("is_activated", activated).apply()
    }

    fun saveAppAccountSession(session: AppAccountSession) {
        synchronized(accountSessionLock) {
            val secureSession = encryptApiJson(gson.toJson(session))
            check(secureSession.isNotBlank()) { "" }
            check(
                prefs.edit()
                    .putString("app_account_session_secure", secureSession)
                    .remove("app_account_session")
                    .putString("activation_receipt", session.accessToken)
                    .commit(),
            ) { "" }
        }
    }

    fun replaceAppAccountSession(
        expectedRefreshToken: String,
        session: AppAccountSession,
    ): Boolean = synchronized(accountSessionLock) {
        if (getAppAccountSession()?.refreshToken != expectedRefreshToken) {
            return false
        }
        saveAppAccountSession(session)
        true
    }

    fun updateAppAccountUser(accountId: String, user: AppAccountUser): AppAccountSession? =
        synchronized(accountSessionLock) {
            getAppAccountSession()
                ?.takeIf { it.user.id == accountId }
                ?.copy(user = user)
                ?.also { saveAppAccountSession(it) }
        }

    fun clearAppAccountSessionIfCurrent(refreshToken: String): Boolean = synchronized(accountSessionLock) {
        if (getAppAccountSession()?.refreshToken != refreshToken) return false
        clearAppAccountSession()
        true
    }

    // Builds a per-account key and copies an unowned legacy value to it once.
    private fun accountStorageKey(baseKey: String): String {
        val accountId = getAppAccountSession()?.user?.id.orEmpty()
            .replace(Regex(""), "_")
            .take(80)
            .ifBlank { "anonymous" }
        val namespacedKey = "$baseKey@$accountId"
        if (accountId != "anonymous" && !prefs.contains(namespacedKey) && prefs.contains(baseKey)) {
            val ownerKey = "legacy_owner@$baseKey"
            val owner = prefs.getString(ownerKey, null)
            if (owner == null || owner == accountId) {
                val editor = prefs.edit().putString(ownerKey, accountId)
                when (val value = prefs.all[baseKey]) {
                    is String -> editor.putString(namespacedKey, value)
                    is Boolean -> editor.putBoolean(namespacedKey, value)
                    is Long -> editor.putLong(namespacedKey, value)
                    is Int -> editor.putInt(namespacedKey, value)
                    is Float -> editor.putFloat(namespacedKey, value)
                }
                editor.apply()
            }
        }
        return namespacedKey
    }

    fun getAppAccountSession(): AppAccountSession? {
        val json = readEncryptedJson("app_account_session_secure", "app_account_session") ?: return null
        return runCatching {
            gson.fromJson(json, AppAccountSession::class.java)
        }.getOrNull()
            ?.takeIf { it.accessToken.isNotBlank() && it.refreshToken.isNotBlank() && it.user.email.isNotBlank() }
    }

    fun clearAppAccountSession() = synchronized(accountSessionLock) {
        prefs.edit()
            .remove("app_account_session_secure")
            .remove("app_account_session")
            .remove("activation_receipt")
            .apply()
    }

    fun getRememberedLoginCredentials(): Pair<String, String>? {
        val stored = prefs.getString("remembered_login_secure", null)?.takeIf { it.isNotBlank() } ?: return null
        val json = decryptApiJson(stored) ?: return null
        return runCatching {
            val values = gson.fromJson(json, Array<String>::class.java)
            require(values.size == 2 && values[0].isNotBlank() && values[1].isNotBlank())
            values[0] to values[1]
        }.getOrNull()
    }

    fun saveRememberedLoginCredentials(email: String, password: String): Boolean {
        val encrypted = encryptApiJson(gson.toJson(arrayOf(email.trim(), password)))
        if (encrypted.isBlank()) {
            clearRememberedLoginCredentials()
            return false
        }
        prefs.edit().putString("remembered_login_secure", encrypted).apply()
        return true
    }

    fun clearRememberedLoginCredentials() {
        prefs.edit().remove("remembered_login_secure").apply()
    }

    fun hasAcceptedLegalDocuments(version: String): Boolean =
        prefs.getString("legal_documents_version", null) == version

    fun acceptLegalDocuments(version: String) {
        prefs.edit()
            .putString("legal_documents_version", version)
            .putLong("legal_documents_accepted_at", System.currentTimeMillis())
            .apply()
    }

    fun saveRemoteContentUrl(url: String) {
        prefs.edit().putString("remote_content_url", url.trim()).apply()
    }

    fun getRemoteContentUrl(): String {
        val value = prefs.getString("remote_content_url", "").orEmpty().trim().trimEnd(*charArrayOf())
            .ifBlank { "".trim().trimEnd(*charArrayOf()) }
        return value.takeUnless { it.equals("http://api.content.example", ignoreCase = true) }.orEmpty()
    }

    private fun announcementKey(id: String, version: String, updatedAt: Long = 0L): String =
        "$id$version$updatedAt"

    fun isAnnouncementRead(id: String, version: String): Boolean =
        prefs.getStringSet("read_announcement_versions", emptySet())?.contains(announcementKey(id, version)) == true

    fun markAnnouncementRead(id: String, version: String) {
        val read = prefs.getStringSet("read_announcement_versions", emptySet())?.toMutableSet() ?: mutableSetOf()
        read += announcementKey(id, version)
        prefs.edit().putStringSet("read_announcement_versions", read).apply()
    }

    fun muteAnnouncementToday(id: String, version: String, updatedAt: Long = 0L) {
        val today = SimpleDateFormat("", Locale.US).format(Date())
        prefs.edit()
            .putString("muted_announcement_key", announcementKey(id, version, updatedAt))
            .putString("muted_announcement_date", today)
            .apply()
    }

    fun isAnnouncementMutedToday(id: String, version: String, updatedAt: Long = 0L): Boolean {
        val today = SimpleDateFormat("", Locale.US).format(Date())
        return prefs.getString("muted_announcement_key", null) == announcementKey(id, version, updatedAt) &&
            prefs.getString("muted_announcement_date", null) == today
    }

    fun getDeviceId(): String {
        prefs.getString("device_id", null)?.let { return it }
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            .orEmpty()
            .trim()
        val generated = if (androidId.isNotBlank()) "android-$androidId" else UUID.randomUUID().toString()
        prefs.edit().putString("device_id", generated).apply()
        return generated
    }

    fun saveApiConfigs(configs: List<ApiConfig>) {
        val json = gson.toJson(configs)
        saveEncryptedJson("api_configs_secure", "api_configs", json)
    }

    companion object {
        const val DEFAULT_IMAGE_GENERATION_SECONDS = 90
        const val GCM_TAG_BITS = 128
        const val IMAGE_GENERATION_TASKS_KEY = "image_generation_tasks"
        const val IMAGE_REVERSE_TASKS_KEY = "image_reverse_tasks"
        const val KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "calsatec_api_config_key"

        private val generatedImagesLock = Any()
        private val imageGenerationTasksLock = Any()
        private val generatedVideosLock = Any()
        private val videoHistoryLock = Any()
        private val chatConversationsLock = Any()
        private val accountSessionLock = Any()
    }
}

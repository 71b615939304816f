/*
 * Stores the app's settings, account session, API configurations, task and history lists, chat
 * conversations and learned per-model statistics in Android SharedPreferences, with Gson turning
 * each object into a JSON string. Three stores are used: a main plain file, a separate file that
 * holds only a pending invitation, and an EncryptedSharedPreferences file created on first use for
 * chat conversations and the current conversation id. API configuration lists, the account session
 * and remembered credentials are also encrypted with an AES-GCM key from the Android Keystore
 * before they go into the plain file; a plain legacy copy is migrated when it is read. Many keys
 * are scoped to the signed-in account through accountStorageKey, which decrypts the session on
 * every call. Read-modify-write steps on shared lists run under locks held in the companion
 * object, so they are serialized across every instance in the process.
 */
package com.calsatec.data

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.calsatec.BuildConfig
import com.calsatec.model.ApiConfig
import com.calsatec.model.AudioApiConfig
import com.calsatec.model.AudioVoicePreset
import com.calsatec.model.BuiltInChatModelConfig
import com.calsatec.model.BuiltInImageModelConfig
import com.calsatec.model.ChatConversation
import com.calsatec.model.ChatConversationMessage
import com.calsatec.model.ChatMediaAttachment
import com.calsatec.model.ChatVideoTransportProfile
import com.calsatec.model.DiscoveredModelInfo
import com.calsatec.model.DramaAnalysisPromptTemplate
import com.calsatec.model.GeneratedImage
import com.calsatec.model.GeneratedVideo
import com.calsatec.model.ImageGenerationTask
import com.calsatec.model.ImageGenerationTaskStatus
import com.calsatec.model.ImageModelParameterProfile
import com.calsatec.model.ImageModelParameterProfiles
import com.calsatec.model.ImageReverseTask
import com.calsatec.model.ImageReverseTaskStatus
import com.calsatec.model.ModelApiEndpoint
import com.calsatec.model.ModelRuntimeStats
import com.calsatec.model.MotionApiConfig
import com.calsatec.model.SavedPromptTemplate
import com.calsatec.model.UserVideoCapabilityProfile
import com.calsatec.model.VideoModelRuntimeStats
import java.io.File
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
    /**
     * Main plain store opened in private mode. Most keys of this class live here, including the
     * Base64 ciphertexts that encryptApiJson produces, so renaming PREFS_NAME would orphan all of
     * that data.
     */
    internal val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * One Gson instance with no custom adapters serves every JSON round trip here, so stored JSON
     * follows the field names of the model classes and renaming a field drops its stored value on
     * the next read.
     */
    private val gson = Gson()

    /**
     * Holds only the invitation token and its expiry; clearPendingInvitation wipes this whole
     * file, so any other key written here would be lost with it.
     */
    private val invitationPrefs: SharedPreferences = context.getSharedPreferences("", 0)

    init {
        // Pushes the normalized stored or build-default base URL into AppAccountApi as soon as a
        // manager is built, so account requests made afterwards use it; saveRemoteContentUrl
        // repeats this after every change.
        AppAccountApi.baseUrl = getRemoteContentUrl()
    }

    private val encryptedPrefs: SharedPreferences by lazy {
        // Built lazily, so the master key setup and any failure it throws happen on the first chat
        // conversation read or write, not at construction. Key names use AES256_SIV, which is
        // deterministic, so the same plain key always maps to the same stored key and lookups by
        // name work; values use AES256_GCM.
        EncryptedSharedPreferences.create(
            context,
            "encrypted_huiyu_prefs",
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    internal val appContext: Context
        get() = context.applicationContext

    // Property forms of getters that callers read as properties.
    @get:JvmName("remoteContentUrlValue") val remoteContentUrl: String get() = getRemoteContentUrl()
    @get:JvmName("deviceIdValue") val deviceId: String get() = getDeviceId()
    /**
     * These properties recompute on every read: appAccountSession decrypts and parses the session
     * each time, and the list properties reparse their JSON, so reading them repeatedly in a loop
     * repeats that work.
     */
    @get:JvmName("appAccountSessionValue") val appAccountSession: AppAccountSession? get() = getAppAccountSession()
    @get:JvmName("imageReverseTasksValue") val imageReverseTasks: List<ImageReverseTask> get() = getImageReverseTasks()
    @get:JvmName("generatedImagesValue") val generatedImages: List<GeneratedImage> get() = getGeneratedImages()
    @get:JvmName("chatConversationsValue") val chatConversations: List<ChatConversation> get() = getChatConversations()
    @get:JvmName("imageReversePromptTemplatesValue") val imageReversePromptTemplates: List<SavedPromptTemplate> get() = getImageReversePromptTemplates()
    @get:JvmName("chatApiConfigsValue") val chatApiConfigs: List<ApiConfig> get() = getChatApiConfigs()
    @get:JvmName("defaultChatModelValue") val defaultChatModel: Pair<String, String>? get() = getDefaultChatModel()
    @get:JvmName("imageGenerationTasksValue") val imageGenerationTasks: List<ImageGenerationTask> get() = getImageGenerationTasks()

    /**
     * Returns the AES key kept in the Android Keystore under KEY_ALIAS and creates it on first
     * use. The key material never leaves the Keystore; if the alias is removed, every ciphertext
     * written earlier fails to decrypt and decryptApiJson returns null for it.
     */
    private fun apiSecretKey(): SecretKey {
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            KEYSTORE,
        )
        // The key is restricted to GCM with no padding, so it only works with the
        // "AES/GCM/NoPadding" transformation used in encryptApiJson and decryptApiJson; Keystore
        // GCM keys also make the cipher pick a random IV on encryption.
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        generator.init(spec)
        // generateKey both creates the key and stores it under the alias, so the next call finds
        // it through getKey instead of generating a new one.
        return generator.generateKey()
    }

    /**
     * Encrypts a string and returns "Base64(IV):Base64(ciphertext plus tag)". Any exception, for
     * example a Keystore failure, yields an empty string, which every caller reads as "encryption
     * unavailable". For a 12-byte IV the first part is 16 Base64 characters, followed by a colon
     * and the encoded ciphertext, which ends with the 16-byte tag.
     */
    private fun encryptApiJson(value: String): String {
        return runCatching {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, apiSecretKey())
            }
            // The IV is read from the cipher after init because the Keystore generated it there;
            // without storing it decryption could not rebuild the GCMParameterSpec. NO_WRAP keeps
            // the output on one line with no newlines.
            Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
                .let { iv ->
                    val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
                    "$iv:${Base64.encodeToString(encrypted, Base64.NO_WRAP)}"
                }
        }.getOrDefault("")
    }

    /**
     * Reverses encryptApiJson. A missing colon, bad Base64, a different key or any change to the
     * stored bytes makes a step throw, and the result is null rather than an exception.
     */
    private fun decryptApiJson(value: String): String? {
        return runCatching {
            // limit = 2 splits at the first colon only; the Base64 alphabet has no colon, so that
            // colon is always the separator written by encryptApiJson.
            val parts = value.split(*charArrayOf(':'), limit = 2)
            require(parts.size == 2)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(
                    Cipher.DECRYPT_MODE,
                    apiSecretKey(),
                    GCMParameterSpec(GCM_TAG_BITS, Base64.decode(parts[0], Base64.NO_WRAP)),
                )
            }
            // doFinal checks the 128-bit GCM tag before returning the plaintext, so altered
            // ciphertext throws here and ends up as null.
            String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), Charsets.UTF_8)
        }.getOrNull()
    }

    // Falls back to plain storage under the legacy key when encryption is unavailable.
    private fun saveEncryptedJson(secureKey: String, legacyKey: String, json: String) {
        // Encrypting first decides the branch: a non-blank ciphertext goes under the secure key
        // and the plain legacy copy is removed in the same edit, while an empty result keeps the
        // JSON readable under the legacy key.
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
        // A present secure value is decrypted and returned directly; if decryption fails the
        // result is null and the legacy key is not consulted.
        prefs.getString(secureKey, null)?.takeIf { it.isNotBlank() }?.let {
            return decryptApiJson(it)
        }
        // Only reached when there is no secure value. For example, with plain JSON under the
        // legacy key, this call writes the encrypted copy, removes the plain one and still returns
        // the plain JSON; if encryption fails, the same JSON is written back under the legacy key
        // and stays readable.
        val legacy = prefs.getString(legacyKey, null) ?: return null
        saveEncryptedJson(secureKey, legacyKey, legacy)
        return legacy
    }

    fun pendingInvitationToken(): String {
        // Expiry is checked before the token is read. A missing expiry reads as 0 and counts as
        // expired, and an expiry equal to the current time also clears the file; for example,
        // expiresAt 1000 read at time 1000 returns an empty string.
        if (invitationPrefs.getLong("expiresAt", 0L) <= System.currentTimeMillis()) {
            clearPendingInvitation()
        }
        return invitationPrefs.getString("token", "").orEmpty()
    }

    fun savePendingInvitation(token: String, expiresAt: Long) {
        // commit writes to disk before returning, so the token and expiry are stored together by
        // the time the caller continues; the Boolean result is ignored.
        invitationPrefs.edit().putString("token", token).putLong("expiresAt", expiresAt).commit()
    }

    fun clearPendingInvitation() {
        // clear removes every key in the invitation file, not only the two written above.
        invitationPrefs.edit().clear().commit()
    }

    fun isLightTheme(): Boolean = prefs.getBoolean("light_theme", false)

    fun saveLightTheme(enabled: Boolean) {
        // apply updates the in-memory value at once and writes to disk in the background, so
        // isLightTheme sees the new value immediately.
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
        // The whole save runs under accountSessionLock, which replaceAppAccountSession,
        // updateAppAccountUser and clearAppAccountSessionIfCurrent also hold while calling in
        // here; JVM monitors are reentrant, so those nested calls do not block.
        synchronized(accountSessionLock) {
            val secureSession = encryptApiJson(gson.toJson(session))
            // Unlike saveEncryptedJson there is no plain fallback: if encryption fails this throws
            // IllegalStateException and nothing is written.
            check(secureSession.isNotBlank()) { "" }
            // One commit writes the encrypted session, removes the legacy plain session and stores
            // the access token as given under a separate key; a failed disk write returns false
            // and check throws, so callers learn that the session was not saved.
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
        // Works as a compare-and-swap on the refresh token. If two refreshes start from the same
        // old token, the first replaces the session and the second sees the new token and returns
        // false; with no stored session the comparison also fails.
        if (getAppAccountSession()?.refreshToken != expectedRefreshToken) {
            return false
        }
        saveAppAccountSession(session)
        true
    }

    fun updateAppAccountUser(accountId: String, user: AppAccountUser): AppAccountSession? =
        synchronized(accountSessionLock) {
            // Only rewrites the session if it belongs to accountId; otherwise, or with no session,
            // the result is null and storage is unchanged.
            getAppAccountSession()
                ?.takeIf { it.user.id == accountId }
                ?.copy(user = user)
                ?.also { saveAppAccountSession(it) }
        }

    fun clearAppAccountSessionIfCurrent(refreshToken: String): Boolean = synchronized(accountSessionLock) {
        // Clears only if the stored refresh token still matches, so a sign-out prompted by an old
        // token leaves a newer session alone.
        if (getAppAccountSession()?.refreshToken != refreshToken) return false
        clearAppAccountSession()
        true
    }

    // Builds a per-account key and copies an unowned legacy value to it once.
    private fun accountStorageKey(baseKey: String): String {
        // The account id is taken from the decrypted session on every call; characters outside
        // letters, digits, dot, underscore and hyphen become underscores, the result is cut to 80
        // characters, and a missing or blank id becomes "anonymous". For example, id "a b/c" and
        // base key "generated_images" give "generated_images@a_b_c".
        val accountId = getAppAccountSession()?.user?.id.orEmpty()
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
            .take(80)
            .ifBlank { "anonymous" }
        val namespacedKey = "$baseKey@$accountId"
        // The copy runs only for a signed-in account whose scoped key does not yet exist while the
        // unscoped base key does.
        if (accountId != "anonymous" && !prefs.contains(namespacedKey) && prefs.contains(baseKey)) {
            val ownerKey = "legacy_owner@$baseKey"
            val owner = prefs.getString(ownerKey, null)
            // The owner marker decides who may claim the unscoped value: the first account to
            // reach this point records its id, and a different account later finds another owner
            // and starts with an empty scoped value. For example, after account u1 claims
            // "generated_images", account u2 gets nothing copied.
            if (owner == null || owner == accountId) {
                val editor = prefs.edit().putString(ownerKey, accountId)
                // prefs.all gives the stored value with its type. A value of any other type, such
                // as a string set, matches no branch and is not copied; only the owner marker is
                // written for it.
                when (val value = prefs.all[baseKey]) {
                    is String -> editor.putString(namespacedKey, value)
                    is Boolean -> editor.putBoolean(namespacedKey, value)
                    is Long -> editor.putLong(namespacedKey, value)
                    is Int -> editor.putInt(namespacedKey, value)
                    is Float -> editor.putFloat(namespacedKey, value)
                }
                // apply changes the in-memory map at once, so a read of the returned key right
                // after this call already sees the copied value.
                editor.apply()
            }
        }
        return namespacedKey
    }

    fun getAppAccountSession(): AppAccountSession? {
        // The read goes through readEncryptedJson, so a legacy plain session is encrypted on its
        // first read.
        val json = readEncryptedJson("app_account_session_secure", "app_account_session") ?: return null
        // A parse failure, or a session with a blank access token, refresh token or email, returns
        // null, so callers treat such data as signed out. This read does not take
        // accountSessionLock.
        return runCatching {
            gson.fromJson(json, AppAccountSession::class.java)
        }.getOrNull()
            ?.takeIf { it.accessToken.isNotBlank() && it.refreshToken.isNotBlank() && it.user.email.isNotBlank() }
    }

    fun clearAppAccountSession() = synchronized(accountSessionLock) {
        // Removes both stored forms of the session and the separately stored access token. apply
        // writes in the background, unlike the commit in saveAppAccountSession.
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
        // The email is trimmed and the password is kept exactly as entered, and both go into a
        // two-element JSON array that is encrypted.
        val encrypted = encryptApiJson(gson.toJson(arrayOf(email.trim(), password)))
        // If encryption fails, any earlier stored credentials are removed as well and false is
        // returned, so nothing is kept in plain form.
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
        // The base URL is read back through getRemoteContentUrl so AppAccountApi gets the
        // normalized value, or the build default when the input was blank.
        AppAccountApi.baseUrl = getRemoteContentUrl()
    }

    fun setRemoteContentUrl(url: String) = saveRemoteContentUrl(url)

    fun getRemoteContentUrl(): String {
        // The stored value is trimmed and loses every trailing slash; a blank value falls back to
        // the build-config default, normalized the same way. For example, a stored value ending in
        // "//" comes back with both slashes removed.
        val value = prefs.getString("remote_content_url", "").orEmpty().trim().trimEnd('/')
            .ifBlank { BuildConfig.REMOTE_CONTENT_BASE_URL.trim().trimEnd('/') }
        // If the result equals one specific address, compared without regard to case, an empty
        // string is returned instead.
        return value.takeUnless { it.equals("http://api.content.example", ignoreCase = true) }.orEmpty()
    }

    private fun announcementKey(id: String, version: String, updatedAt: Long = 0L): String =
        "$id$version$updatedAt"

    fun isAnnouncementRead(id: String, version: String): Boolean =
        prefs.getStringSet("read_announcement_versions", emptySet())?.contains(announcementKey(id, version)) == true

    fun markAnnouncementRead(id: String, version: String) {
        // The set returned by getStringSet must not be modified in place, so it is copied before
        // the key is added and the copy is written back.
        val read = prefs.getStringSet("read_announcement_versions", emptySet())?.toMutableSet() ?: mutableSetOf()
        read += announcementKey(id, version)
        prefs.edit().putStringSet("read_announcement_versions", read).apply()
    }

    fun muteAnnouncementToday(id: String, version: String, updatedAt: Long = 0L) {
        // The date is formatted in the device's default time zone with a fixed US locale so the
        // digits stay ASCII; isAnnouncementMutedToday returns false once the local date changes.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        prefs.edit()
            .putString("muted_announcement_key", announcementKey(id, version, updatedAt))
            .putString("muted_announcement_date", today)
            .apply()
    }

    fun isAnnouncementMutedToday(id: String, version: String, updatedAt: Long = 0L): Boolean {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        return prefs.getString("muted_announcement_key", null) == announcementKey(id, version, updatedAt) &&
            prefs.getString("muted_announcement_date", null) == today
    }

    fun getDeviceId(): String {
        // A stored id is returned unchanged, so the value stays the same until app data is
        // cleared.
        prefs.getString("device_id", null)?.let { return it }
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            .orEmpty()
            .trim()
        // Uses the platform ANDROID_ID with a prefix when one is available, and otherwise a random
        // UUID; either way it is saved once and reused.
        val generated = if (androidId.isNotBlank()) "android-$androidId" else UUID.randomUUID().toString()
        prefs.edit().putString("device_id", generated).apply()
        return generated
    }

    fun saveApiConfigs(configs: List<ApiConfig>) {
        val json = gson.toJson(configs)
        // Goes through saveEncryptedJson, so the list is stored encrypted, or in plain form under
        // the legacy key if encryption is unavailable.
        saveEncryptedJson("api_configs_secure", "api_configs", json)
    }

    fun applyRemoteImageModels(models: List<BuiltInImageModelConfig>) {
        // 透传策略：清掉旧的远程配置,只保留本地用户自定义模型
        val kept = getApiConfigs().filter { config ->
            !config.serverManaged &&
                !config.id.startsWith("builtin-image", ignoreCase = true) &&
                !config.protocol.equals("huiyu_unified", ignoreCase = true)
        }
        val merged = kept + models.map { remote ->
            val apiFormat = remote.apiFormat.ifBlank { "openai_images_json" }
            // The primary endpoint and its candidates are trimmed, blanks are dropped and
            // duplicates removed, in that order; for example, endpoint " /v1/img " with candidates
            // ["/v1/img", ""] yields one endpoint "/v1/img". Billing keys are lowercased and fall
            // back to the remote id; resolutions are limited to 1024, 2048 and 4096, and qualities
            // to auto, low, medium and high.
            ApiConfig(
                id = remote.id,
                name = remote.displayName,
                baseUrl = remote.baseUrl,
                apiKey = remote.apiKey,
                protocol = "image",
                type = "image",
                modelList = listOf(remote.modelName),
                selectedModel = remote.modelName,
                apiProtocol = remote.protocol,
                availableModels = listOf(remote.modelName),
                modelDetails = listOf(
                    DiscoveredModelInfo(
                        name = remote.modelName,
                        apiFormat = apiFormat,
                        apiEndpoint = remote.endpoint,
                        apiEndpoints = (listOf(remote.endpoint) + remote.endpointCandidates)
                            .map { it.trim() }
                            .filter { it.isNotBlank() }
                            .distinct()
                            .map { endpointValue ->
                                ModelApiEndpoint(
                                    endpoint = endpointValue,
                                    format = remote.apiFormat.ifBlank { "openai_images_json" }
                                )
                            }
                    )
                ),
                billingModelKey = remote.billingModelKey.ifBlank { remote.id }.lowercase(),
                builtInBillingMode = remote.billingMode,
                builtInCreditsPerUse = remote.creditsPerUse,
                builtInResolutionCredits = remote.resolutionCredits,
                builtInPriceConfigured = remote.priceConfigured,
                performanceBadges = remote.performanceBadges,
                builtInResolutions = remote.resolutions.filter { it in setOf(1024, 2048, 4096) }.distinct(),
                builtInAutoResolutionEnabled = remote.autoResolutionEnabled,
                builtInQualities = remote.qualities
                    .filter { it in setOf("auto", "low", "medium", "high") }
                    .distinct()
                    .distinct(),
                builtInAspectRatios = remote.aspectRatios,
                builtInSizes = remote.sizes,
                builtInSupportsReferenceImages = remote.supportsReferenceImages,
                serverManaged = remote.serverManaged
            )
        }
        // The merged list replaces the whole stored list, so chat configs are kept only as far as
        // the filter above lets them through.
        saveApiConfigs(merged)

        val currentId = getCurrentImageApiId()
        val currentConfig = merged.firstOrNull { it.id == currentId }
        // The current selection is replaced when it is unset, no longer in the merged list, or a
        // local config while remote models arrived. For example, with a custom config selected and
        // two remote models received, the first remote model becomes current.
        val shouldReplaceSelection = currentId.isNullOrBlank() ||
            currentConfig == null ||
            models.isNotEmpty() && !currentConfig.serverManaged
        if (shouldReplaceSelection) {
            // The replacement is the first remote model, then the first kept image config, and
            // otherwise the selection is cleared.
            models.firstOrNull()?.let { saveCurrentImageApiId(it.id) }
                ?: kept.firstOrNull { it.type == "image" }?.let { saveCurrentImageApiId(it.id) }
                ?: clearCurrentImageApiId()
        }
    }

    fun applyRemoteChatModels(models: List<BuiltInChatModelConfig>) {
        // 透传策略：清掉旧的远程配置,只保留本地用户自定义模型
        val remoteIds = models.map { it.id }.filter { it.isNotBlank() }.toSet()
        // Drops server-managed chat configs and any local config whose id matches a remote one, so
        // a remote entry replaces a local config with the same id.
        val kept = getApiConfigs().filter { config ->
            !config.isServerManagedChatApi() && config.id !in remoteIds
        }
        // distinctBy keeps the first remote entry for each id. Model names come from the display
        // name, the billing mode is always per_token, and reasoning levels outside auto, low,
        // medium, high and xhigh are removed, with an empty result becoming ["auto"].
        val merged = kept + models.distinctBy { it.id }.mapNotNull { remote ->
                ApiConfig(
                    id = remote.id,
                    name = remote.displayName,
                    baseUrl = remote.baseUrl,
                    apiKey = "",
                    protocol = "huiyu_chat_relay",
                    type = "chat",
                    modelList = listOf(remote.displayName),
                    selectedModel = remote.displayName,
                    apiProtocol = "openai_standard",
                    availableModels = listOf(remote.displayName),
                    billingModelKey = remote.billingModelKey.ifBlank { remote.id }.lowercase(),
                    builtInBillingMode = "per_token",
                    builtInPriceConfigured = remote.priceConfigured,
                    builtInSupportsVision = remote.supportsVision,
                    builtInInputModes = remote.inputModes,
                    builtInReasoningLevels = remote.reasoningLevels.filter { it in setOf("auto", "low", "medium", "high", "xhigh") }.distinct().ifEmpty { listOf("auto") },
                    builtInInputCreditsPerMillion = remote.inputCreditsPerMillion,
                    builtInContextTiers = remote.contextPriceTiers,
                    builtInOutputCreditsPerMillion = remote.outputCreditsPerMillion,
                    builtInCachedCreditsPerMillion = remote.cachedCreditsPerMillion,
                    builtInReasoningCreditsPerMillion = remote.reasoningCreditsPerMillion,
                    builtInMinimumCredits = remote.minimumCredits,
                    builtInMaximumCredits = remote.maximumCredits,
                    builtInMaxOutputTokens = remote.maxOutputTokens,
                    serverManaged = remote.serverManaged
                )
            }
        saveApiConfigs(merged)
        val currentId = getCurrentChatApiId()
        // An existing selection is kept whenever its id is still in the merged list, whether it is
        // remote or local, unlike the image rule above.
        if (!currentId.isNullOrBlank() && merged.any { it.id == currentId }) return
        // With no valid selection, the first remote model is chosen, then the first kept chat
        // config, and otherwise the selection is cleared.
        models.firstOrNull()?.let { saveCurrentChatApiId(it.id) }
            ?: kept.firstOrNull { it.type == "chat" }?.let { saveCurrentChatApiId(it.id) }
            ?: clearCurrentChatApiId()
    }

    fun applyRemoteVideoModels(models: List<BuiltInVideoModelConfigRemote>) {
        // 透传策略：清掉旧的远程配置,只保留本地用户自定义模型
        val kept = getMotionApiConfigs().filter { config ->
            !config.serverManaged &&
                !config.id.startsWith("builtin-video", ignoreCase = true)
        }
        val merged = kept + models.map { remote ->
            MotionApiConfig(
                id = remote.id,
                name = remote.displayName,
                baseUrl = remote.baseUrl,
                apiKey = "",
                provider = remote.protocol,
                selectedModel = remote.modelName,
                availableModels = listOf(remote.modelName),
                billingModelKey = remote.billingModelKey.ifBlank { remote.id },
                builtInBillingMode = remote.billingMode,
                builtInCreditsPerSecond = remote.creditsPerSecond,
                builtInResolutionCredits = remote.resolutionCredits,
                builtInCreditsPerUse = remote.creditsPerUse,
                builtInPriceConfigured = remote.priceConfigured,
                builtInVideoRatios = remote.ratios,
                builtInVideoResolutions = remote.resolutions,
                builtInVideoDurations = remote.durationsSeconds,
                builtInVideoInputModes = remote.inputModes,
                builtInVideoPromptOptimization = remote.supportsPromptOptimization,
                builtInVideoSupportsReferenceImages = remote.supportsReferenceImages,
                builtInVideoSupportsReferenceVideos = remote.supportsReferenceVideos,
                builtInVideoSupportsReferenceAudios = remote.supportsReferenceAudios,
                builtInVideoMaxReferenceImages = remote.maxReferenceImages,
                builtInVideoMaxReferenceVideos = remote.maxReferenceVideos,
                builtInVideoMaxReferenceAudios = remote.maxReferenceAudios,
                builtInVideoMaxReferenceAssets = remote.maxReferenceAssets,
                builtInVideoMaxPromptLength = remote.maxPromptLength,
                serverManaged = remote.provider.equals("huiyu_unified", ignoreCase = true),
                builtInVideoTokens = remote.videoTokens,
                performanceBadges = remote.performanceBadges
            )
        }
        saveMotionApiConfigs(merged)
        val currentId = getCurrentMotionApiId()
        // A selection that still exists is kept; otherwise the first remote model is chosen, then
        // the first kept motion config of any kind, and otherwise the selection is cleared.
        if (!currentId.isNullOrBlank() && merged.any { it.id == currentId }) return
        models.firstOrNull()?.let { saveCurrentMotionApiId(it.id) }
            ?: kept.firstOrNull()?.let { saveCurrentMotionApiId(it.id) }
            ?: clearCurrentMotionApiId()
    }

    fun getApiConfigs(): List<ApiConfig> {
        // A missing value, in either the secure or the legacy form, gives an empty list.
        val json = readEncryptedJson("api_configs_secure", "api_configs") ?: return emptyList()
        val type = object : TypeToken<List<ApiConfig>>() {}.type
        val configs = try {
            // A JSON value of null makes !! throw inside the try, so null stored data also yields
            // an empty list instead of a crash.
            gson.fromJson<List<ApiConfig>?>(json, type)!!
        } catch (_: Exception) {
            return emptyList()
        }
        // Gson bypasses Kotlin null-safety, so stored fields may still be null here
        return configs.map { config ->
                config.copy(
                    id = (config.id ?: "").ifEmpty { UUID.randomUUID().toString() },
                    name = config.name ?: "",
                    baseUrl = config.baseUrl ?: "",
                    apiKey = config.apiKey ?: "",
                    protocol = (config.protocol ?: "").ifEmpty { "chat" },
                    type = (config.type ?: "").ifEmpty { "chat" },
                    modelList = config.modelList ?: emptyList(),
                    availableModels = config.availableModels ?: emptyList(),
                    modelDetails = config.modelDetails ?: emptyList(),
                    billingModelKey = config.billingModelKey ?: "",
                    builtInResolutions = config.builtInResolutions ?: emptyList(),
                    builtInQualities = config.builtInQualities ?: emptyList(),
                    builtInReasoningLevels = config.builtInReasoningLevels ?: emptyList()
                )
            }
            .filter { it.baseUrl.isNotEmpty() }
    }
    
    fun getImageApiConfigs(): List<ApiConfig> {
        // Relies on the patched type, so configs stored with no type count as chat configs and
        // never appear here.
        return getApiConfigs().filter { it.type == "image" }
    }
    
    fun getChatApiConfigs(): List<ApiConfig> {
        return getApiConfigs().filter { it.type == "chat" }
    }
    
    fun saveCurrentImageApiId(id: String) {
        // This selection is not scoped to an account, unlike the default model keys, so it is
        // shared by everyone who signs in on the device.
        prefs.edit().putString("current_image_api", id).apply()
    }
    
    fun getCurrentImageApiId(): String? {
        return prefs.getString("current_image_api", null)
    }
    
    fun clearCurrentImageApiId() {
        prefs.edit().remove("current_image_api").apply()
    }

    fun saveDefaultImageModel(apiId: String, model: String) {
        // Default models are stored through accountStorageKey, so each signed-in account keeps its
        // own default.
        saveDefaultModel("default_image_model", apiId, model)
    }

    fun getDefaultImageModel(): Pair<String, String>? {
        return getDefaultModel("default_image_model")
    }

    fun clearDefaultImageModel() {
        clearDefaultModel("default_image_model")
    }

    fun saveDefaultChatModel(apiId: String, model: String) {
        saveDefaultModel("default_chat_model", apiId, model)
    }

    fun getDefaultChatModel(): Pair<String, String>? {
        return getDefaultModel("default_chat_model")
    }

    fun clearDefaultChatModel() {
        clearDefaultModel("default_chat_model")
    }

    fun saveDefaultVideoModel(apiId: String, model: String) {
        saveDefaultModel("default_video_model", apiId, model)
    }

    fun getDefaultVideoModel(): Pair<String, String>? {
        return getDefaultModel("default_video_model")
    }

    fun clearDefaultVideoModel() {
        clearDefaultModel("default_video_model")
    }
    /**
     * For example, kind "image" reads "chat_generation_model_image" scoped to the current account;
     * an unset value gives an empty string.
     */
    fun getChatGenerationModel(kind: String): String = prefs.getString(accountStorageKey("chat_generation_model_$kind"), "").orEmpty()

    fun saveChatGenerationModels(image: String, video: String) {
        prefs.edit()
            .putString(accountStorageKey("chat_generation_model_image"), image)
            .putString(accountStorageKey("chat_generation_model_video"), video)
            .apply()
    }

    fun preferredImageApi(): ApiConfig? {
        // With no default, the current image API is returned as is.
        val pair = getDefaultImageModel() ?: return getCurrentImageApi()
        // The default counts only if its config still exists and offers the model as its selected
        // model or in either model list.
        val api = getImageApiConfigs().find { api ->
            api.id == pair.first &&
                (api.selectedModel == pair.second || api.availableModels.contains(pair.second) || api.modelList.contains(pair.second))
        }
        // A default that no longer matches is removed, so later calls skip the search and go
        // straight to the current API.
        if (api == null) clearDefaultImageModel()
        // The returned config is a copy with the default model selected; the stored config keeps
        // its own selectedModel.
        return api?.copy(selectedModel = pair.second) ?: getCurrentImageApi()
    }

    fun preferredMotionApi(): MotionApiConfig? {
        val pair = getDefaultVideoModel() ?: return getCurrentMotionApi()
        // Same rule as preferredImageApi, except that motion configs are matched only on
        // selectedModel and availableModels.
        val api = getMotionApiConfigs().find { api ->
            api.id == pair.first && (api.selectedModel == pair.second || api.availableModels.contains(pair.second))
        }
        if (api == null) clearDefaultVideoModel()
        return api?.copy(selectedModel = pair.second) ?: getCurrentMotionApi()
    }

    private fun clearDefaultModel(key: String) {
        prefs.edit()
            .remove(accountStorageKey("${key}_api"))
            .remove(accountStorageKey("${key}_name"))
            .apply()
    }

    private fun saveDefaultModel(key: String, apiId: String, model: String) {
        prefs.edit()
            .putString(accountStorageKey("${key}_api"), apiId)
            .putString(accountStorageKey("${key}_name"), model)
            .apply()
    }

    private fun getDefaultModel(key: String): Pair<String, String>? {
        // Both the API id and the model name must be non-blank; either one missing returns null.
        val apiId = prefs.getString(accountStorageKey("${key}_api"), null).orEmpty()
        val model = prefs.getString(accountStorageKey("${key}_name"), null).orEmpty()
        return if (apiId.isBlank() || model.isBlank()) null else apiId to model
    }
    
    fun saveCurrentChatApiId(id: String) {
        prefs.edit().putString("current_chat_api", id).apply()
    }
    
    fun getCurrentChatApiId(): String? {
        return prefs.getString("current_chat_api", null)
    }
    
    fun clearCurrentChatApiId() {
        prefs.edit().remove("current_chat_api").apply()
    }

    fun saveImageReverseSelection(apiId: String, model: String) {
        // The image-reverse choice is not scoped to an account.
        prefs.edit()
            .putString("image_reverse_api_id", apiId)
            .putString("image_reverse_model", model)
            .apply()
    }

    fun getImageReverseSelection(): Pair<String, String>? {
        val apiId = prefs.getString("image_reverse_api_id", null).orEmpty()
        val model = prefs.getString("image_reverse_model", null).orEmpty()
        return if (apiId.isBlank() || model.isBlank()) null else apiId to model
    }
    
    fun getCurrentImageApi(): ApiConfig? {
        // With no stored id the first image config is used, but a stored id that matches no config
        // returns null with no fallback; the search covers every config, not only image ones.
        val id = getCurrentImageApiId() ?: return getImageApiConfigs().firstOrNull()
        return getApiConfigs().find { it.id == id }
    }
    
    fun getCurrentChatApi(): ApiConfig? {
        // Same rule as getCurrentImageApi: an unset id falls back to the first chat config and a
        // stale id returns null.
        val id = getCurrentChatApiId() ?: return getChatApiConfigs().firstOrNull()
        return getApiConfigs().find { it.id == id }
    }

    // 获取默认聊天 API
    fun getDefaultChatApi(): ApiConfig? {
        val defaultModel = getDefaultChatModel() ?: return null
        // Unlike preferredImageApi there is no fallback: an unset or stale default gives null, and
        // a stale one is also removed.
        val api = getChatApiConfigs().find { api ->
            api.id == defaultModel.first &&
                (api.selectedModel == defaultModel.second || api.availableModels.contains(defaultModel.second) || api.modelList.contains(defaultModel.second))
        }
        if (api == null) clearDefaultChatModel()
        return api?.copy(selectedModel = defaultModel.second)
    }

    // 获取当前会话的 API
    fun getCurrentChatApiForConversation(): ApiConfig? {
        val api = getCurrentChatApi() ?: return null
        // A missing current id or a conversation that no longer exists gives a null conversation,
        // and CurrentChatModelResolver then picks the model from the API alone.
        val conversationId = getCurrentChatConversationId()
        val conversation = conversationId?.let { id ->
            getChatConversations().find { it.id == id }
        }
        // Only the returned copy carries the resolved model; the stored config is not changed.
        return api.copy(selectedModel = CurrentChatModelResolver.resolve(api, conversation))
    }

    fun getDramaAnalysisPromptTemplates(): List<DramaAnalysisPromptTemplate> {
        val json = prefs.getString("drama_analysis_prompt_templates", null) ?: return emptyList()
        return runCatching {
            // Null fields from stored JSON are replaced, a blank id gets a random UUID that is not
            // saved back, templates without a name or content are removed, and the default comes
            // first with the rest newest first. Any parse failure gives an empty list.
            gson.fromJson<List<DramaAnalysisPromptTemplate>>(
                json,
                object : TypeToken<List<DramaAnalysisPromptTemplate>>() {}.type
            ).orEmpty()
                .map { template ->
                    template.copy(
                        id = template.id.orEmpty().ifBlank { UUID.randomUUID().toString() },
                        name = template.name.orEmpty(),
                        content = template.content.orEmpty()
                    )
                }
                .filter { it.name.isNotBlank() && it.content.isNotBlank() }
                .sortedWith(compareByDescending<DramaAnalysisPromptTemplate> { it.isDefault }.thenByDescending { it.updatedAt })
        }.getOrDefault(emptyList())
    }

    fun saveDramaAnalysisPromptTemplates(templates: List<DramaAnalysisPromptTemplate>) {
        // Only the first template flagged as default keeps the flag.
        val defaultId = templates.firstOrNull { it.isDefault }?.id
        // For example, [A(default), B(default), C] is saved with only A as default; with no
        // default flagged, every template is saved with the flag false.
        val normalized = templates.map { it.copy(isDefault = defaultId != null && it.id == defaultId) }
        prefs.edit().putString("drama_analysis_prompt_templates", gson.toJson(normalized)).apply()
    }

/**
 * The API id and model name are joined with the ASCII unit separator, so an API "a" with model
 * "bc" and an API "ab" with model "c" give different keys.
 */
private fun imageModelKey(apiId: String, modelName: String): String = "$apiId\u001F$modelName"

    fun isImageModelFavorite(apiId: String, modelName: String): Boolean {
        return prefs.getStringSet("favorite_image_models", emptySet())?.contains(imageModelKey(apiId, modelName)) == true
    }

    fun setImageModelFavorite(apiId: String, modelName: String, favorite: Boolean) {
        // The stored set is copied before it changes, because the set returned by getStringSet
        // must not be modified.
        val set = (prefs.getStringSet("favorite_image_models", emptySet()) ?: emptySet()).toMutableSet()
        val key = imageModelKey(apiId, modelName)
        if (favorite) set.add(key) else set.remove(key)
        prefs.edit().putStringSet("favorite_image_models", set).apply()
    }

    fun getImageModelNote(apiId: String, modelName: String): String {
        val json = prefs.getString("image_model_notes", null) ?: return ""
        return try {
            // Every note lives in one JSON map under a single key; a missing entry or a parse
            // failure gives an empty note.
            gson.fromJson<Map<String, String>>(json, object : TypeToken<Map<String, String>>() {}.type)
                .orEmpty()[imageModelKey(apiId, modelName)]
                .orEmpty()
        } catch (e: Exception) {
            ""
        }
    }

    fun saveImageModelNote(apiId: String, modelName: String, note: String) {
        // If the stored map fails to parse, an empty map is used and then saved, so the earlier
        // notes are replaced.
        val map = prefs.getString("image_model_notes", null)?.let {
            try { gson.fromJson<MutableMap<String, String>>(it, object : TypeToken<MutableMap<String, String>>() {}.type) } catch (e: Exception) { null }
        } ?: mutableMapOf()
        val key = imageModelKey(apiId, modelName)
        val trimmed = note.trim()
        // A blank note after trimming deletes the entry instead of storing an empty string.
        if (trimmed.isBlank()) map.remove(key) else map[key] = trimmed
        prefs.edit().putString("image_model_notes", gson.toJson(map)).apply()
    }

    /**
     * Same key format as imageModelKey; video favorites and notes use their own preference keys,
     * so the two never mix.
     */
    private fun videoModelKey(apiId: String, modelName: String): String = "$apiId\u001F$modelName"

    fun isVideoModelFavorite(apiId: String, modelName: String): Boolean {
        return prefs.getStringSet("favorite_video_models", emptySet())?.contains(videoModelKey(apiId, modelName)) == true
    }

    fun setVideoModelFavorite(apiId: String, modelName: String, favorite: Boolean) {
        val set = (prefs.getStringSet("favorite_video_models", emptySet()) ?: emptySet()).toMutableSet()
        val key = videoModelKey(apiId, modelName)
        if (favorite) set.add(key) else set.remove(key)
        prefs.edit().putStringSet("favorite_video_models", set).apply()
    }

    fun getVideoModelNote(apiId: String, modelName: String): String {
        val json = prefs.getString("video_model_notes", null) ?: return ""
        return try {
            gson.fromJson<Map<String, String>>(json, object : TypeToken<Map<String, String>>() {}.type)
                .orEmpty()[videoModelKey(apiId, modelName)]
                .orEmpty()
        } catch (e: Exception) {
            ""
        }
    }

    fun saveVideoModelNote(apiId: String, modelName: String, note: String) {
        val map = prefs.getString("video_model_notes", null)?.let {
            try { gson.fromJson<MutableMap<String, String>>(it, object : TypeToken<MutableMap<String, String>>() {}.type) } catch (e: Exception) { null }
        } ?: mutableMapOf()
        val key = videoModelKey(apiId, modelName)
        val trimmed = note.trim()
        if (trimmed.isBlank()) map.remove(key) else map[key] = trimmed
        prefs.edit().putString("video_model_notes", gson.toJson(map)).apply()
    }

    // ---- 模型运行状态学习 ----
    private fun modelRuntimeStatsKey(category: String, baseUrl: String, modelName: String): String {
        // Category, base URL and model name are lowercased, joined with "|" and hashed; for
        // example ("IMAGE", "U", "M") becomes "image|u|m" and the key is "model_runtime_stats_"
        // followed by that string's hashCode.
        val key = "${category.lowercase()}|${baseUrl.lowercase().trimEnd(*charArrayOf())}|${modelName.lowercase()}"
        return "model_runtime_stats_" + key.hashCode()
    }

    fun getModelRuntimeStats(category: String, baseUrl: String, modelName: String): ModelRuntimeStats {
        // A blank URL or model name, missing data or a parse failure all return fresh default
        // stats.
        if (baseUrl.isBlank() || modelName.isBlank()) return ModelRuntimeStats()
        val key = modelRuntimeStatsKey(category, baseUrl, modelName)
        val json = prefs.getString(key, null) ?: return ModelRuntimeStats()
        return runCatching { gson.fromJson(json, ModelRuntimeStats::class.java) }.getOrNull() ?: ModelRuntimeStats()
    }

    /** ImageGenerationWorker's names for recordModelRuntimeResult's parameters. */
    fun recordModelRuntimeResult(
        requestType: String, baseUrl: String, modelName: String, succeeded: Boolean, apiFormat: String = "",
        endpoint: String = "", latencyMs: Long = 0L, errorMessage: String = ""
    ) = recordModelRuntimeResult(requestType, baseUrl, modelName, succeeded, apiFormat, endpoint, "", errorMessage, latencyMs)

    /** Adds a line to a task log unless it is blank or repeats the last line; keeps the newest 120. */
    fun appendTaskLog(logs: List<String>, line: String?): List<String> =
        if (line.isNullOrBlank() || logs.lastOrNull() == line) logs else (logs + line).takeLast(120)

    fun recordModelRuntimeResult(
        category: String,
        baseUrl: String,
        modelName: String,
        success: Boolean,
        protocol: String = "",
        endpoint: String = "",
        responseShape: String = "",
        error: String = "",
        durationMs: Long = 0L
    ) {
        // A blank base URL or model name records nothing.
        if (baseUrl.isBlank() || modelName.isBlank()) return
        // Reads, changes and writes the stats with no lock, so results recorded at the same time
        // for the same model can overwrite each other.
        val old = getModelRuntimeStats(category, baseUrl, modelName)
        val now = System.currentTimeMillis()
        // Only successes with a positive duration add a sample, and only the newest 12 samples are
        // kept; for example, a 13th success drops the oldest sample.
        val nextDurations = if (success && durationMs > 0) {
            (old.durationSamplesMs + durationMs).takeLast(12)
        } else old.durationSamplesMs
        // On success the last error is cleared and the protocol and endpoint join the verified
        // lists after blanks and duplicates are removed, keeping the last 6 and 8. distinct keeps
        // the first occurrence, so re-verifying "a" in ["a","b"] leaves the order unchanged. A
        // failure counts it, stores the trimmed error cut to 400 characters and leaves durations
        // and verified lists alone; blank protocol, endpoint or shape keep their previous values
        // either way.
        val next = if (success) old.copy(
            successCount = old.successCount + 1,
            lastSuccessAt = now,
            lastError = "",
            lastProtocol = protocol.ifBlank { old.lastProtocol },
            lastEndpoint = endpoint.ifBlank { old.lastEndpoint },
            lastResponseShape = responseShape.ifBlank { old.lastResponseShape },
            verifiedProtocols = (old.verifiedProtocols + protocol).filter { it.isNotBlank() }.distinct().takeLast(6),
            verifiedEndpoints = (old.verifiedEndpoints + endpoint).filter { it.isNotBlank() }.distinct().takeLast(8),
            updatedAt = now,
            durationSamplesMs = nextDurations
        ) else old.copy(
            failureCount = old.failureCount + 1,
            lastFailureAt = now,
            lastError = error.trim().take(400),
            lastProtocol = protocol.ifBlank { old.lastProtocol },
            lastEndpoint = endpoint.ifBlank { old.lastEndpoint },
            lastResponseShape = responseShape.ifBlank { old.lastResponseShape },
            updatedAt = now
        )
        prefs.edit().putString(modelRuntimeStatsKey(category, baseUrl, modelName), gson.toJson(next)).apply()
    }

    /** 根据同一接口、同一模型最近成功耗时估算生成时间；没有样本时才使用按类型的保守默认值。 */
    fun estimatedGenerationSeconds(category: String, baseUrl: String, modelName: String): Int {
        val samples = getModelRuntimeStats(category, baseUrl, modelName).durationSamplesMs.filter { it > 0 }
        // With no samples, the image category gets DEFAULT_IMAGE_GENERATION_SECONDS and every
        // other category gets 0.
        if (samples.isEmpty()) return if (category.equals("image", true)) DEFAULT_IMAGE_GENERATION_SECONDS else 0
        val sorted = samples.sorted()
        // An even number of samples averages the two middle values with integer division.
        val median = if (sorted.size % 2 == 0) (sorted[sorted.size / 2 - 1] + sorted[sorted.size / 2]) / 2 else sorted[sorted.size / 2]
        // Rounds up to whole seconds with a minimum of 1. For example, samples 3000, 5000, 4200
        // and 10000 ms sort to 3000, 4200, 5000, 10000, the median is (4200 + 5000) / 2 = 4600,
        // and (4600 + 999) / 1000 = 5 seconds.
        return ((median + 999) / 1000).toInt().coerceAtLeast(1)
    }

    private fun chatVideoTransportKey(baseUrl: String, modelName: String): String =
        "chat_video_transport_" + "${baseUrl.lowercase().trimEnd(*charArrayOf())}|${modelName.lowercase()}".hashCode()

    fun getChatVideoTransport(baseUrl: String, modelName: String): ChatVideoTransportProfile? {
        if (baseUrl.isBlank() || modelName.isBlank()) return null
        val json = prefs.getString(chatVideoTransportKey(baseUrl, modelName), null) ?: return null
        // A stored profile with a blank family or endpoint is treated as missing, as is a parse
        // failure.
        return runCatching { gson.fromJson(json, ChatVideoTransportProfile::class.java) }
            .getOrNull()
            ?.takeIf { it.family.isNotBlank() && it.endpoint.isNotBlank() }
    }

    fun saveChatVideoTransport(baseUrl: String, modelName: String, family: String, endpoint: String) {
        // Any blank argument means nothing is saved, and an earlier stored profile stays in place.
        if (baseUrl.isBlank() || modelName.isBlank() || family.isBlank() || endpoint.isBlank()) return
        prefs.edit().putString(
            chatVideoTransportKey(baseUrl, modelName),
            gson.toJson(ChatVideoTransportProfile(family = family, endpoint = endpoint, updatedAt = System.currentTimeMillis()))
        ).apply()
    }

    fun clearChatVideoTransport(baseUrl: String, modelName: String) {
        prefs.edit().remove(chatVideoTransportKey(baseUrl, modelName)).apply()
    }

    // ---- 视频供应商真实执行路径学习 ----
    private fun videoRuntimeStatsKey(baseUrl: String, modelName: String): String {
        // Uses its own prefix, so video stats never share a key with the per-category model stats
        // above even for the same URL and model.
        val key = "${baseUrl.lowercase().trimEnd(*charArrayOf())}|${modelName.lowercase()}"
        return "video_runtime_stats_" + key.hashCode()
    }

    fun getVideoModelRuntimeStats(baseUrl: String, modelName: String): VideoModelRuntimeStats {
        // Unlike getModelRuntimeStats there is no blank-argument check here, and null string
        // fields from older JSON are replaced with empty strings.
        val key = videoRuntimeStatsKey(baseUrl, modelName)
        val json = prefs.getString(key, null) ?: return VideoModelRuntimeStats()
        return runCatching { gson.fromJson(json, VideoModelRuntimeStats::class.java) }.getOrNull()
            ?.let {
                it.copy(
                    lastError = it.lastError.orEmpty(),
                    lastEndpoint = it.lastEndpoint.orEmpty(),
                    lastResponseShape = it.lastResponseShape.orEmpty()
                )
            }
            ?: VideoModelRuntimeStats()
    }

    fun recordVideoModelResult(
        baseUrl: String,
        modelName: String,
        success: Boolean,
        error: String = "",
        durationMs: Long = 0L
    ) {
        if (baseUrl.isBlank() || modelName.isBlank()) return
        val old = getVideoModelRuntimeStats(baseUrl, modelName)
        val now = System.currentTimeMillis()
        // Same sample rule as recordModelRuntimeResult: positive durations from successes only,
        // and the newest 12 kept.
        val nextDurations = if (success && durationMs > 0) {
            (old.durationSamplesMs + durationMs).takeLast(12)
        } else old.durationSamplesMs
        // A success clears the last error; a failure counts it and stores the trimmed error cut to
        // 300 characters. Neither branch sets an update time.
        val next = if (success) old.copy(
            successCount = old.successCount + 1,
            lastSuccessAt = now,
            lastError = "",
            durationSamplesMs = nextDurations
        ) else old.copy(
            failureCount = old.failureCount + 1,
            lastFailureAt = now,
            lastError = error.trim().take(300)
        )
        prefs.edit().putString(videoRuntimeStatsKey(baseUrl, modelName), gson.toJson(next)).apply()
    }

    /** 优先使用视频专属样本；没有样本时退回 video 类别的通用估算。 */
    fun estimatedVideoGenerationSeconds(baseUrl: String, modelName: String): Int {
        val samples = getVideoModelRuntimeStats(baseUrl, modelName).durationSamplesMs.filter { it > 0 }
        // Falls back to the stats of the generic "video" category, which return 0 when they have
        // no samples either.
        if (samples.isEmpty()) return estimatedGenerationSeconds("video", baseUrl, modelName)
        val sorted = samples.sorted()
        val median = if (sorted.size % 2 == 0) (sorted[sorted.size / 2 - 1] + sorted[sorted.size / 2]) / 2 else sorted[sorted.size / 2]
        return ((median + 999) / 1000).toInt().coerceAtLeast(1)
    }

    fun recordVideoModelObservation(
        baseUrl: String,
        modelName: String,
        endpoint: String,
        responseShape: String
    ) {
        if (baseUrl.isBlank() || modelName.isBlank()) return
        val old = getVideoModelRuntimeStats(baseUrl, modelName)
        // Both values are trimmed and cut to 240 and 500 characters and replace the earlier ones
        // even when blank; counts and samples are kept.
        val next = old.copy(
            lastEndpoint = endpoint.trim().take(240),
            lastResponseShape = responseShape.trim().take(500),
            lastObservedAt = System.currentTimeMillis()
        )
        prefs.edit().putString(videoRuntimeStatsKey(baseUrl, modelName), gson.toJson(next)).apply()
    }

    /** 记录一次成功提交所用的参数组合（比例、分辨率、时长、输入模式、原生音频）。 */
    fun recordVideoModelCapabilitySuccess(
        baseUrl: String,
        modelName: String,
        ratio: String,
        resolution: String,
        durationSeconds: Int,
        inputModes: List<String>,
        nativeAudio: Boolean?
    ) {
        if (baseUrl.isBlank() || modelName.isBlank()) return
        val old = getVideoModelRuntimeStats(baseUrl, modelName)
        // New values are added to what was seen before; blank values and "auto" are skipped for
        // ratios and resolutions, and durations must be positive and are kept sorted.
        val nextRatios = (old.observedRatios + ratio).filter { it.isNotBlank() && it != "auto" }.distinct()
        val nextResolutions = (old.observedResolutions + resolution).filter { it.isNotBlank() && it != "auto" }.distinct()
        val nextDurations = (old.observedDurationsSeconds + durationSeconds).filter { it > 0 }.distinct().sorted()
        val nextInputModes = (old.observedInputModes + inputModes).filter { it.isNotBlank() }.distinct()
        // true is kept once seen; otherwise a known earlier value wins over the new one. For
        // example, earlier null with new false gives false, earlier false with new true gives
        // true, and earlier true with new false stays true.
        val nextAudio = when {
            nativeAudio == true -> true
            else -> old.observedNativeAudio ?: nativeAudio
        }
        val next = old.copy(
            lastObservedAt = System.currentTimeMillis(),
            observedRatios = nextRatios,
            observedResolutions = nextResolutions,
            observedDurationsSeconds = nextDurations,
            observedInputModes = nextInputModes,
            observedNativeAudio = nextAudio
        )
        prefs.edit().putString(videoRuntimeStatsKey(baseUrl, modelName), gson.toJson(next)).apply()
    }

    // ---- 按供应商+模型名持久化的视频能力画像 ----
    private fun videoCapabilityProfileKey(baseUrl: String, modelName: String): String {
        val key = "${baseUrl.lowercase().trimEnd(*charArrayOf())}|${modelName.lowercase()}"
        return "video_capability_profile_" + key.hashCode()
    }

    fun getUserVideoCapabilityProfile(baseUrl: String, modelName: String): UserVideoCapabilityProfile? {
        if (baseUrl.isBlank() || modelName.isBlank()) return null
        // Returns null when nothing is stored; a parse failure also gives null.
        val profileJson = prefs.getString(videoCapabilityProfileKey(baseUrl, modelName), null) ?: return null
        return runCatching {
            gson.fromJson(profileJson, UserVideoCapabilityProfile::class.java)
        }.getOrNull()
    }

    fun saveUserVideoCapabilityProfile(baseUrl: String, modelName: String, profile: UserVideoCapabilityProfile) {
        if (baseUrl.isBlank() || modelName.isBlank()) return
        // The profile is saved with updatedAt set to the time of saving, replacing any time the
        // caller put in it.
        prefs.edit()
            .putString(
                videoCapabilityProfileKey(baseUrl, modelName),
                gson.toJson(profile.copy(updatedAt = System.currentTimeMillis()))
            )
            .apply()
    }

    fun clearUserVideoCapabilityProfile(baseUrl: String, modelName: String) {
        prefs.edit()
            .remove(videoCapabilityProfileKey(baseUrl, modelName))
            .apply()
    }

    private fun manualCategoryStorageKey(baseUrl: String): String {
        return "manual_model_categories_${baseUrl.lowercase().trim().trimEnd('/').hashCode()}"
    }

    fun getManualModelCategories(baseUrl: String): Map<String, String> {
        val json = prefs.getString(manualCategoryStorageKey(baseUrl), null) ?: return emptyMap()
        return try {
            val type = object : com.google.gson.reflect.TypeToken<Map<String, String>>() {}.type
            val loaded = gson.fromJson<Map<String, String>>(json, type) ?: emptyMap()
            // Only the four known categories survive a read; any other stored value is dropped.
            loaded.filterValues { it == "chat" || it == "image" || it == "video" || it == "audio" }
        } catch (_: Exception) { emptyMap() }
    }

    fun saveManualModelCategory(baseUrl: String, modelName: String, category: String) {
        if (baseUrl.isBlank() || modelName.isBlank()) return
        val current = getManualModelCategories(baseUrl).toMutableMap()
        // Any other category value removes the model's override, which returns it to whatever
        // category it would otherwise get.
        if (category == "chat" || category == "image" || category == "video" || category == "audio") {
            current[modelName] = category
        } else {
            current.remove(modelName)
        }
        prefs.edit().putString(manualCategoryStorageKey(baseUrl), gson.toJson(current)).apply()
    }

    fun saveGeneratedImages(images: List<GeneratedImage>) {
        synchronized(generatedImagesLock) {
            // Keeps the first 200 images in the given order, so callers must put the newest first;
            // commit writes before the lock is released.
            prefs.edit()
                .putString(accountStorageKey("generated_images"), gson.toJson(images.take(200)))
                .commit()
        }
    }

    /** Deletes the generated images' local files and empties their list. */
    fun clearGenerationHistory() {
        // Each image file is deleted before the list is emptied; a failed delete is ignored.
        getGeneratedImages().forEach { it.localPath?.let { p -> java.io.File(p).delete() } }
        saveGeneratedImages(emptyList())
    }

    /** Keeps the release the last manual check found (null when none is newer). */
    fun cacheRemoteRelease(release: com.calsatec.model.RemoteRelease?) {
        // putString with null removes the key, so passing null clears the cached release.
        prefs.edit().putString("cached_remote_release", release?.let { gson.toJson(it) }).apply()
    }

    fun getGeneratedImages(): List<GeneratedImage> {
        synchronized(generatedImagesLock) {
            // Holding generatedImagesLock while getImageGenerationTasks runs means this also takes
            // that method's instance monitor and imageGenerationTasksLock inside the images lock.
            val json = prefs.getString(accountStorageKey("generated_images"), null) ?: return emptyList()
            val storedImages = runCatching {
                val type = object : com.google.gson.reflect.TypeToken<List<GeneratedImage>>() {}.type
                gson.fromJson<List<GeneratedImage>>(json, type) ?: emptyList()
            }.getOrNull() ?: return emptyList()
            // A parse failure returns an empty list and leaves the stored JSON untouched.
            return storedImages
                .let { images ->
                    val taskById = getImageGenerationTasks().associateBy { task -> task.id }
                    val imageApiConfigs = getImageApiConfigs()
                    images.map { image ->
                        val task = taskById[image.id]
                        // A blank config id on the image is filled from its task, matched by image
                        // id.
                        val apiConfigId = image.apiConfigId.orEmpty().ifBlank {
                            task?.apiConfigId.orEmpty()
                        }
                        // Without a matching config id, use a built-in image config for the same model
                        val config = imageApiConfigs.firstOrNull { candidate -> candidate.id == apiConfigId }
                            ?: imageApiConfigs.firstOrNull { candidate ->
                                candidate.id.startsWith("builtin-image", ignoreCase = true) &&
                                    candidate.selectedModel.equals(image.modelName, ignoreCase = true)
                            }
                        // A provider name is used only when the matched config is built in; for a
                        // custom config this stays empty.
                        val generationProviderName = config
                            ?.takeIf { candidate -> candidate.id.startsWith("builtin-image", ignoreCase = true) }
                            ?.name
                            .orEmpty()
                        // Label order: built-in provider name, then the task's label, then the
                        // image's display name, then its model name. For example, an image with no
                        // built-in config, no task and display name "Fast" is shown as "Fast".
                        val historyModelName = generationProviderName
                            .ifBlank { task?.displayModelLabel().orEmpty() }
                            .ifBlank { image.displayModelName.orEmpty() }
                            .ifBlank { image.modelName.orEmpty() }
                        // Null fields become empty strings, and a blank local path becomes null.
                        image.copy(
                            id = image.id.orEmpty(),
                            url = image.url.orEmpty(),
                            prompt = image.prompt.orEmpty(),
                            localPath = image.localPath.orEmpty().takeIf { path -> path.isNotBlank() },
                            modelName = image.modelName.orEmpty(),
                            displayModelName = historyModelName,
                            apiConfigId = apiConfigId,
                            quality = image.quality.orEmpty(),
                            ratio = image.ratio.orEmpty(),
                            billingStatus = image.billingStatus.orEmpty(),
                            serverTaskId = image.serverTaskId.orEmpty(),
                            referenceImagePaths = image.referenceImagePaths.orEmpty().filter { path ->
                                File(path).isFile
                            }.ifEmpty {
                                // Reference paths that no longer point to files are dropped; if
                                // none remain, the task's paths that still exist are used.
                                task?.referenceImagePaths
                                    .orEmpty()
                                    .filter { path -> File(path).isFile }
                            },
                            resultName = image.resultName.orEmpty(),
                            resultWarning = image.resultWarning.orEmpty()
                        )
                    }
                }
                .also { images ->
                    if (images != storedImages) saveGeneratedImages(images)
                }
                .sortedWith(compareByDescending<GeneratedImage> { it.timestamp }.thenByDescending { it.id })
        }
    }

    fun addGeneratedImage(image: GeneratedImage) {
        synchronized(generatedImagesLock) {
            // The new image goes first; existing entries with the same id go, and when the new
            // image has a server task id, so do entries with that server task id. For example,
            // adding id "2" with server task "s1" removes an older id "1" that also carried "s1".
            val images = listOf(image) + getGeneratedImages().filter { existing ->
                existing.id != image.id &&
                    (image.serverTaskId.isBlank() || existing.serverTaskId != image.serverTaskId)
            }
            // After the sort in getGeneratedImages the oldest images sit at the end, so the 200
            // cap drops them first.
            prefs.edit()
                .putString(accountStorageKey("generated_images"), gson.toJson(images.take(200)))
                .commit()
        }
    }

    fun updateGeneratedImages(transform: (List<GeneratedImage>) -> List<GeneratedImage>): List<GeneratedImage> {
        synchronized(generatedImagesLock) {
            val current = getGeneratedImages()
            // The transform sees the normalized list, newest first, and runs while the lock is
            // held; its result is cut to 200.
            val updated = transform(current).take(200)
            // Nothing is written when the transform returns an equal list, but the cut list is
            // returned either way.
            if (updated != current) {
                prefs.edit().putString(accountStorageKey("generated_images"), gson.toJson(updated)).commit()
            }
            return updated
        }
    }

    fun deleteGeneratedImage(id: String): List<GeneratedImage> {
        return updateGeneratedImages { images -> images.filterNot { image -> image.id == id } }
    }

    @Synchronized
    fun getImageGenerationTasks(): List<ImageGenerationTask> {
        synchronized(imageGenerationTasksLock) {
            // Held under both the instance monitor and imageGenerationTasksLock, so other managers
            // in the process also wait on the shared lock.
            val json = prefs.getString(accountStorageKey("image_generation_tasks"), null) ?: return emptyList()
            val result = runCatching {
                val type = object : com.google.gson.reflect.TypeToken<List<ImageGenerationTask>>() {}.type
                val configsById = getImageApiConfigs().associateBy { config -> config.id }
                // Tasks with blank ids are dropped, tasks on built-in configs take that config's
                // name as their label, and the list is sorted newest first by creation time; a
                // parse failure gives an empty list. Nothing is written back.
                gson.fromJson<List<ImageGenerationTask>>(json, type).orEmpty().filter { task ->
                    task.id.isNotBlank()
                }.map { task ->
                    val providerModelLabel = configsById[task.apiConfigId]
                        ?.takeIf { config -> config.id.startsWith("builtin-image", ignoreCase = true) }
                        ?.name
                        .orEmpty()
                        .ifBlank { task.displayModelLabel() }
                    // Log lines that start with the model prefix, with a full-width or ASCII
                    // colon, are rewritten to show the current label.
                    task.copy(
                        resultName = task.resultName.orEmpty(),
                        modelLabel = providerModelLabel,
                        logLines = task.logLines.map { line ->
                            if (line.startsWith("模型：") || line.startsWith("模型:")) "模型：$providerModelLabel" else line
                        }
                    )
                }.sortedByDescending { task -> task.createdAt }
            }
            // Any exception inside runCatching, including from getImageApiConfigs, ends as an
            // empty list.
            return result.getOrDefault(emptyList())
        }
    }

    @Synchronized
    fun saveImageGenerationTasks(tasks: List<ImageGenerationTask>) {
        synchronized(imageGenerationTasksLock) {
            // Queued and running tasks are always kept, whatever their age.
            val active = tasks.filter { task -> task.status == ImageGenerationTaskStatus.QUEUED || task.status == ImageGenerationTaskStatus.RUNNING }
            // Finished tasks are limited to the 40 newest by creation time; for example, 3 active
            // and 50 finished tasks save 43. Entries are compared by data-class equality against
            // the active list.
            val finished = tasks.filterNot { task -> task in active }.sortedByDescending { task -> task.createdAt }.take(40)
            prefs.edit()
                .putString(accountStorageKey("image_generation_tasks"), gson.toJson((active + finished).distinctBy { it.id }))
                .apply()
        }
    }

    @Synchronized
    fun upsertImageGenerationTask(task: ImageGenerationTask) {
        synchronized(imageGenerationTasksLock) {
            // The old copy of the task is removed before the new one is added, so each id is saved
            // once.
            val tasks = getImageGenerationTasks().filterNot { it.id == task.id }
            saveImageGenerationTasks(listOf(task) + tasks)
        }
    }

    @Synchronized
    fun updateImageGenerationTask(taskId: String, transform: (ImageGenerationTask) -> ImageGenerationTask): ImageGenerationTask? = synchronized(imageGenerationTasksLock) {
        // changed stays false when the transform returns an equal task or the id is not found, and
        // then nothing is written.
        var changed = false
        var updated: ImageGenerationTask? = null
        val tasks = getImageGenerationTasks().map { task ->
            if (task.id != taskId) return@map task
            // The transform runs while both locks are held.
            val next = transform(task)
            // An unchanged task keeps its timestamp and is not persisted again.
            if (next == task) return@map task.also { updated = it }
            changed = true
            // Only a changed task gets a new updatedAt; a missing id returns null.
            next.copy(updatedAt = System.currentTimeMillis()).also { updated = it }
        }
        if (changed) saveImageGenerationTasks(tasks)
        // The lambda passed to synchronized returns its last expression, so this is the method's
        // result.
        updated
    }

    @Synchronized
    fun deleteImageGenerationTask(taskId: String) = synchronized(imageGenerationTasksLock) {
        val tasks = getImageGenerationTasks().filterNot { it.id == taskId }
        saveImageGenerationTasks(tasks)
    }

    @Synchronized
    fun getImageReverseTasks(): List<ImageReverseTask> {
        // Uses only the instance monitor, with no lock shared across managers, unlike the image
        // task methods.
        val raw = prefs.getString(accountStorageKey("image_reverse_tasks"), null)
            ?: return emptyList()
        return runCatching {
            val type = object : TypeToken<List<ImageReverseTask>>() {}.type
            val parsed: List<ImageReverseTask> = gson.fromJson(raw, type) ?: emptyList()
            // Each task passes through ImageReverseFailure.normalizePersistedTask, tasks with
            // blank ids are dropped, and the rest are sorted by last update, newest first.
            parsed
                .map { task -> ImageReverseFailure.normalizePersistedTask(task) }
                .filter { it.id.isNotBlank() }
                .sortedByDescending { it.updatedAt }
        }.getOrDefault(emptyList())
    }

    @Synchronized
    fun saveImageReverseTasks(tasks: List<ImageReverseTask>) {
        // The 30-task cap for finished tasks counts by last update time, unlike the creation-time
        // rule for image tasks.
        val activeTasks = tasks.filter {
            it.status == ImageReverseTaskStatus.QUEUED || it.status == ImageReverseTaskStatus.RUNNING
        }
        // Active tasks are always kept; only the newest finished ones are retained.
        val finishedTasks = tasks
            .filterNot { it in activeTasks }
            .sortedByDescending { it.updatedAt }
            .take(30)
        prefs.edit()
            .putString(
                accountStorageKey("image_reverse_tasks"),
                gson.toJson((activeTasks + finishedTasks).distinctBy { it.id })
            )
            .apply()
    }

    @Synchronized
    fun upsertImageReverseTask(task: ImageReverseTask) {
        // The new task goes first and its old copy is removed, so the saved list holds it once.
        saveImageReverseTasks(listOf(task) + getImageReverseTasks().filterNot { it.id == task.id })
    }

    @Synchronized
    fun updateImageReverseTask(taskId: String, transform: (ImageReverseTask) -> ImageReverseTask): ImageReverseTask? {
        var updated: ImageReverseTask? = null
        val tasks = getImageReverseTasks().map { task ->
            if (task.id != taskId) {
                return@map task
            }
            // updatedAt is set even when the transform changes nothing, so any update of an
            // existing task is saved.
            transform(task).copy(updatedAt = System.currentTimeMillis()).also { updated = it }
        }
        // A missing id leaves updated null and writes nothing.
        if (updated != null) {
            saveImageReverseTasks(tasks)
        }
        return updated
    }

    @Synchronized
    fun deleteImageReverseTask(taskId: String) {
        saveImageReverseTasks(getImageReverseTasks().filterNot { it.id == taskId })
    }

    fun setImageHistoryUnread(unread: Boolean) {
        // The image flag is written with apply and no lock, while the video flag below uses
        // videoHistoryLock and commit.
        prefs.edit().putBoolean(accountStorageKey("image_history_unread"), unread).apply()
    }

    fun hasImageHistoryUnread(): Boolean =
        prefs.getBoolean(accountStorageKey("image_history_unread"), false)

    fun setVideoHistoryUnread(unread: Boolean) = synchronized(videoHistoryLock) {
        prefs.edit().putBoolean(accountStorageKey("video_history_unread"), unread).commit()
        // Unit makes the expression body return Unit instead of the Boolean from commit.
        Unit
    }

    fun hasVideoHistoryUnread(): Boolean = synchronized(videoHistoryLock) {
        prefs.getBoolean(accountStorageKey("video_history_unread"), false)
    }

    fun getLastVideoLibraryTarget(): Pair<String, String>? {
        val seriesId = prefs.getString(accountStorageKey("video_library_last_series"), null).orEmpty()
        val episodeId = prefs.getString(accountStorageKey("video_library_last_episode"), null).orEmpty()
        // Both ids must be non-blank, otherwise there is no saved target.
        return if (seriesId.isNotBlank() && episodeId.isNotBlank()) {
            seriesId to episodeId
        } else null
    }

    fun saveLastVideoLibraryTarget(seriesId: String, episodeId: String) {
        prefs.edit()
            .putString(accountStorageKey("video_library_last_series"), seriesId)
            .putString(accountStorageKey("video_library_last_episode"), episodeId)
            .apply()
    }

    fun hideServerTask(taskId: String) {
        // A fixed prefix is stripped and the result trimmed, so the prefixed and bare forms of an
        // id are stored as one entry; a blank id is ignored.
        val id = taskId.removePrefix("huiyu-task:").trim()
        if (id.isBlank()) return
        val key = accountStorageKey("hidden_server_tasks")
        // The plus operator builds a new set, so the set returned by getStringSet is never
        // modified.
        prefs.edit()
            .putStringSet(key, prefs.getStringSet(key, emptySet()).orEmpty() + id)
            .apply()
    }

    fun isServerTaskHidden(taskId: String): Boolean {
        val id = taskId.removePrefix("huiyu-task:").trim()
        if (id.isBlank()) return false
        return id in prefs.getStringSet(accountStorageKey("hidden_server_tasks"), emptySet()).orEmpty()
    }

    fun markServerTaskDeletionPending(taskId: String) {
        val id = taskId.removePrefix("huiyu-task:").trim()
        if (id.isBlank()) return
        val key = accountStorageKey("pending_server_task_deletions")
        prefs.edit()
            .putStringSet(key, prefs.getStringSet(key, emptySet()).orEmpty() + id)
            .apply()
    }

    fun getPendingServerTaskDeletions(): Set<String> =
        prefs.getStringSet(accountStorageKey("pending_server_task_deletions"), emptySet())
            .orEmpty()
            .toSet()

    fun clearServerTaskDeletionPending(taskId: String) {
        val id = taskId.removePrefix("huiyu-task:").trim()
        if (id.isBlank()) return
        val key = accountStorageKey("pending_server_task_deletions")
        prefs.edit()
            .putStringSet(key, prefs.getStringSet(key, emptySet()).orEmpty() - id)
            .apply()
    }

    fun hasInitializedVideoHistoryTracking(): Boolean = synchronized(videoHistoryLock) {
        prefs.getBoolean(accountStorageKey("video_history_tracking_initialized"), false)
    }

    fun getKnownVideoHistoryIds(): Set<String> = synchronized(videoHistoryLock) {
        prefs.getStringSet(accountStorageKey("known_video_history_ids"), emptySet())
            .orEmpty()
            .toSet()
    }

    fun saveKnownVideoHistoryIds(ids: Set<String>) {
        synchronized(videoHistoryLock) {
            // Replaces the known set and marks tracking as started in one commit.
            prefs.edit()
                .putStringSet(accountStorageKey("known_video_history_ids"), ids)
                .putBoolean(accountStorageKey("video_history_tracking_initialized"), true)
                .commit()
        }
    }

    fun observeCompletedVideoHistoryIds(completedIds: Set<String>): Boolean = synchronized(videoHistoryLock) {
        val knownKey = accountStorageKey("known_video_history_ids")
        val initializedKey = accountStorageKey("video_history_tracking_initialized")
        val unreadKey = accountStorageKey("video_history_unread")
        // Before tracking has started, a call records the given ids as known without marking
        // anything unread, so finished videos that were already there are not reported as new.
        val initialized = prefs.getBoolean(initializedKey, false)
        val knownIds = prefs.getStringSet(knownKey, emptySet()).orEmpty().toSet()
        // Once tracking has started, unread is raised when newlyCompletedVideoHistoryIds reports
        // any id.
        val hasNewCompletion = initialized &&
            newlyCompletedVideoHistoryIds(knownIds, completedIds).isNotEmpty()
        // Unread stays set until markVideoHistoryRead clears it. For example, with known {a} and
        // completed {a, b}, when the helper reports b this returns true and known becomes {a, b}.
        val unread = prefs.getBoolean(unreadKey, false) || hasNewCompletion
        prefs.edit()
            .putStringSet(knownKey, knownIds + completedIds)
            .putBoolean(initializedKey, true)
            .putBoolean(unreadKey, unread)
            .commit()
        unread
    }

    fun markVideoHistoryRead(completedIds: Set<String>): Boolean = synchronized(videoHistoryLock) {
        val knownKey = accountStorageKey("known_video_history_ids")
        val knownIds = prefs.getStringSet(knownKey, emptySet()).orEmpty().toSet()
        // Merges the ids, marks tracking as started and clears unread in one commit, and returns
        // whether the commit succeeded.
        prefs.edit()
            .putStringSet(knownKey, knownIds + completedIds)
            .putBoolean(accountStorageKey("video_history_tracking_initialized"), true)
            .putBoolean(accountStorageKey("video_history_unread"), false)
            .commit()
    }

    fun saveImageReferenceDraftPaths(paths: List<String>) {
        // Duplicates are removed in order before the list is cut to the first 9 paths.
        prefs.edit().putString(
            "image_reference_draft_paths",
            gson.toJson(paths.distinct().take(9))
        ).apply()
    }

    // Only paths that still point to existing files are returned.
    fun getImageReferenceDraftPaths(): List<String> {
        val raw = prefs.getString("image_reference_draft_paths", null) ?: return emptyList()
        return runCatching {
            val type = object : TypeToken<List<String>>() {}.type
            val parsed: List<String> = gson.fromJson<List<String>>(raw, type).orEmpty()
            // Blank paths and paths that are no longer files are dropped before the 9-path cap.
            parsed.filter { it.isNotBlank() && File(it).isFile }.distinct().take(9)
        }.getOrDefault(emptyList())
    }

    fun clearImageReferenceDraftPaths() {
        prefs.edit()
            .remove("image_reference_draft_paths")
            .remove("image_reference_draft_names")
            .apply()
        // Besides the two keys, the whole draft folder under filesDir is deleted, including every
        // file in it.
        File(context.filesDir, "image_reference_drafts").deleteRecursively()
    }

    fun saveImageReferenceDraftNames(names: Map<String, String>) {
        // Entries with a blank path or a blank name are not stored.
        prefs.edit().putString("image_reference_draft_names", gson.toJson(names.filter { (path, name) ->
            path.isNotBlank() && name.isNotBlank()
        })).apply()
    }

    fun getImageReferenceDraftNames(): Map<String, String> {
        val raw = prefs.getString("image_reference_draft_names", null) ?: return emptyMap()
        return runCatching {
            val type = object : TypeToken<Map<String, String>>() {}.type
            val parsed: Map<String, String> = gson.fromJson<Map<String, String>>(raw, type).orEmpty()
            parsed.filter { (path, name) -> path.isNotBlank() && name.isNotBlank() }
        }.getOrDefault(emptyMap())
    }

    fun saveAiAvatarPath(path: String?) {
        // Passing null removes the key.
        prefs.edit().putString("ai_avatar_path", path).apply()
    }

    fun getAiAvatarPath(): String? = prefs.getString("ai_avatar_path", null)

    fun saveUserAvatarPath(path: String?) {
        prefs.edit().putString("user_avatar_path", path).apply()
    }

    fun getUserAvatarPath(): String? = prefs.getString("user_avatar_path", null)

    fun saveChatHistory(json: String) {
        // Raw JSON chosen by the caller, stored per account with no parsing.
        prefs.edit().putString(accountStorageKey("chat_history_v2"), json).apply()
    }

    fun getChatHistory(): String? = prefs.getString(accountStorageKey("chat_history_v2"), null)

    // Drops messages with repeated ids, empty assistant replies and assistant replies that
    // repeat the previous one for the same source task.
    private fun normalizedChatMessages(messages: List<ChatConversationMessage>): List<ChatConversationMessage> {
        val seen = LinkedHashSet<String>()
        val normalized = ArrayList<ChatConversationMessage>()
        messages.forEach { message ->
            if (message.id.isNotBlank() && !seen.add(message.id)) return@forEach
            if (message.role == "assistant" && message.text.isBlank() && message.attachments.isEmpty()) return@forEach
            val previous = normalized.lastOrNull()
            // For example, two consecutive assistant messages for source task "t1" with texts "Hi
            // " and "Hi" and the same attachments keep only the first, since texts are compared
            // after trimming.
            val duplicatesPrevious = previous?.role == "assistant" &&
                message.role == "assistant" &&
                message.sourceTaskId.isNotBlank() &&
                previous.sourceTaskId == message.sourceTaskId &&
                previous.text.trim() == message.text.trim() &&
                previous.attachments == message.attachments
            if (!duplicatesPrevious) normalized.add(message)
        }
        return normalized
    }

    fun getChatConversations(): List<ChatConversation> = synchronized(chatConversationsLock) {
        // Read from the encrypted store under the current account's key, so switching accounts
        // shows a different list.
        val json = encryptedPrefs.getString(accountStorageKey(CHAT_CONVERSATIONS_KEY_V1), null) ?: return emptyList()
        return runCatching {
            // A parse failure gives an empty list; blank reasoning level becomes "default" and
            // blank video send mode becomes "auto".
            val list: List<ChatConversation> = gson.fromJson(json, object : TypeToken<List<ChatConversation>>() {}.type) ?: emptyList()
            // Stored JSON may leave these fields null, so fill in their defaults.
            list.filter { it.id.isNotBlank() }
                .map { conversation ->
                    conversation.copy(
                        messages = normalizedChatMessages(conversation.messages),
                        modelName = conversation.modelName.orEmpty(),
                        systemPrompt = conversation.systemPrompt.orEmpty(),
                        reasoningLevel = conversation.reasoningLevel.orEmpty().ifBlank { "default" },
                        videoSendMode = conversation.videoSendMode.orEmpty().ifBlank { "auto" }
                    )
                }
                .sortedByDescending { it.updatedAt }
        }.getOrDefault(emptyList())
    }

    fun saveChatConversations(conversations: List<ChatConversation>) = synchronized(chatConversationsLock) {
        // Blank-id conversations are dropped, messages normalized and the 100 most recently
        // updated kept; for example, 120 conversations are saved as the newest 100.
        encryptedPrefs.edit()
            .putString(
                accountStorageKey(CHAT_CONVERSATIONS_KEY_V1),
                gson.toJson(
                    conversations
                        .filter { it.id.isNotBlank() }
                        .map { conversation -> conversation.copy(messages = normalizedChatMessages(conversation.messages)) }
                        .sortedByDescending { it.updatedAt }
                        .take(100)
                )
            )
            .apply()
    }

    fun saveConversations(conversations: List<ChatConversation>) = saveChatConversations(conversations)

    fun saveCurrentConversationId(id: String) = saveCurrentChatConversationId(id)

    /**
     * Empties the stored messages and tool cards of one conversation; the conversation stays.
     */
    fun clearConversationHistory(conversationId: String) = synchronized(chatConversationsLock) {
        // The read, change and save run inside one hold of chatConversationsLock, which
        // saveChatConversations takes again.
        saveChatConversations(getChatConversations().map { conversation ->
            if (conversation.id == conversationId) conversation.copy(messages = emptyList(), toolCalls = emptyList()) else conversation
        })
    }

    fun getCurrentChatConversationId(): String? {
        return encryptedPrefs.getString(accountStorageKey(CURRENT_CHAT_CONVERSATION_ID_KEY), null)
    }

    fun isChatConversationStorageKey(key: String?): Boolean {
        // The key depends on the signed-in account, so the same key string matches only while that
        // account is signed in.
        return key == accountStorageKey(CHAT_CONVERSATIONS_KEY_V1)
    }

    fun saveCurrentChatConversationId(id: String) {
        encryptedPrefs.edit().putString(accountStorageKey(CURRENT_CHAT_CONVERSATION_ID_KEY), id).apply()
    }

    fun registerChatConversationChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        // Only changes in the encrypted store are reported; changes to the plain preferences reach
        // these listeners only if they are also registered on prefs.
        encryptedPrefs.registerOnSharedPreferenceChangeListener(listener)
    }

    fun unregisterChatConversationChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        encryptedPrefs.unregisterOnSharedPreferenceChangeListener(listener)
    }

    @Synchronized
    fun updateChatConversationSettings(
        conversationId: String,
        modelName: String,
        systemPrompt: String,
        reasoningLevel: String,
        videoSendMode: String,
        appToolsEnabled: Boolean
    ) = synchronized(chatConversationsLock) {
        // The prompt is trimmed, blank values get the same defaults used on read, and updatedAt
        // moves the conversation to the top of the sorted list.
        val updated = getChatConversations().map { conversation ->
            if (conversation.id != conversationId) conversation
            else conversation.copy(
                modelName = modelName,
                systemPrompt = systemPrompt.trim(),
                reasoningLevel = reasoningLevel.ifBlank { "default" },
                videoSendMode = videoSendMode.ifBlank { "auto" },
                appToolsEnabled = appToolsEnabled,
                updatedAt = System.currentTimeMillis()
            )
        }
        saveChatConversations(updated)
    }

    @Synchronized
    fun updateChatConversationRequestStatus(
        conversationId: String,
        requestId: String,
        status: String,
        relayJobId: String? = null,
        relayBaseUrl: String? = null
    ) = synchronized(chatConversationsLock) {
        val updated = getChatConversations().map { conversation ->
            if (conversation.id != conversationId) {
                conversation
            } else {
                // Relay values passed in always win; when omitted they are kept only for the same
                // request and otherwise cleared.
                val sameRequest = conversation.requestId == requestId
                val effectiveRelayJobId = relayJobId ?: if (sameRequest) conversation.requestRelayJobId else ""
                val effectiveRelayBaseUrl = relayBaseUrl ?: if (sameRequest) conversation.requestRelayBaseUrl else ""
                // Start time is 0 for a blank request, kept for the same request if already set,
                // and otherwise now. For example, switching from request "r1" with relay "j1" to
                // "r2" with no relay argument clears the relay id and starts the clock now.
                val startedAt = when {
                    requestId.isBlank() -> 0L
                    conversation.requestId == requestId && conversation.requestStartedAt > 0L -> conversation.requestStartedAt
                    else -> System.currentTimeMillis()
                }
                conversation.copy(
                    requestId = requestId,
                    requestStatus = status,
                    requestRelayJobId = effectiveRelayJobId,
                    requestRelayBaseUrl = effectiveRelayBaseUrl,
                    requestStartedAt = startedAt,
                    updatedAt = System.currentTimeMillis()
                )
            }
        }
        saveChatConversations(updated)
    }

    fun saveChatConversationRelayJob(
        conversationId: String,
        requestId: String,
        relayJobId: String,
        relayBaseUrl: String
    ): Boolean = synchronized(chatConversationsLock) {
        var changed = false
        val updated = getChatConversations().map { conversation ->
            if (conversation.id != conversationId || conversation.requestId != requestId) {
                conversation
            } else {
                // Changes happen only when both the conversation and its current request match, so
                // a relay id for an older request is ignored.
                changed = true
                val messages = conversation.messages.map { message ->
                    if (relayJobId.startsWith("huiyu-task:") && message.id == "user-$requestId") {
                        message.copy(sourceTaskId = relayJobId.removePrefix("huiyu-task:"))
                    } else {
                        message
                    }
                }
                conversation.copy(
                    messages = messages,
                    requestRelayJobId = relayJobId,
                    requestRelayBaseUrl = relayBaseUrl,
                    updatedAt = System.currentTimeMillis()
                )
            }
        }
        if (changed) saveChatConversations(updated)
        changed
    }

    fun bindServerChatConversation(localConversationId: String, serverConversationId: String): Boolean =
        synchronized(chatConversationsLock) {
            // A blank server id changes nothing and returns false.
            if (serverConversationId.isBlank()) return@synchronized false
            var changed = false
            val updated = getChatConversations().map { conversation ->
                if (conversation.id != localConversationId) conversation
                else conversation.copy(serverConversationId = serverConversationId, updatedAt = System.currentTimeMillis()).also { changed = true }
            }
            if (changed) {
                saveChatConversations(updated)
            }
            changed
        }

    fun updateChatConversationRequestStatusIfCurrent(
        conversationId: String,
        requestId: String,
        status: String
    ): Boolean = synchronized(chatConversationsLock) {
        var changed = false
        val updated = getChatConversations().map { conversation ->
            if (conversation.id != conversationId || conversation.requestId != requestId) {
                conversation
            } else {
                changed = true
                // Writes only while the request is still current, so a status for a request that
                // has been replaced or completed is dropped.
                conversation.copy(requestStatus = status, updatedAt = System.currentTimeMillis())
            }
        }
        if (changed) saveChatConversations(updated)
        changed
    }

    fun mergeSyncedChatConversations(
        incoming: List<ChatConversation>,
        failedTasks: Map<String, Map<String, String>>,
        original: List<ChatConversation>,
        authoritative: Boolean = false
    ) = synchronized(chatConversationsLock) {
        val current = getChatConversations()
        // The merge rules come from mergeChatConversationSnapshot; the result is saved only when
        // it differs from the stored list.
        val merged = mergeChatConversationSnapshot(incoming, current, original, failedTasks, authoritative)
        if (merged != current) saveChatConversations(merged)
    }

    fun updateSyncedChatAttachments(
        accountId: String,
        serverConversationId: String,
        messageId: String,
        attachments: List<ChatMediaAttachment>
    ) = synchronized(chatConversationsLock) {
        // Writes only while accountId is still signed in, so attachments fetched for another
        // account never reach this account's storage.
        if (getAppAccountSession()?.user?.id != accountId || attachments.isEmpty()) return@synchronized
        val current = getChatConversations()
        // Conversations are matched by server conversation id and messages by id; updatedAt is not
        // touched, so the order stays the same.
        val updated = current.map { conversation ->
            if (conversation.serverConversationId != serverConversationId) conversation
            else conversation.copy(
                messages = conversation.messages.map { message ->
                    if (message.id == messageId) message.copy(attachments = attachments) else message
                }
            )
        }
        if (updated != current) saveChatConversations(updated)
    }

    fun completeChatConversationRequest(
        conversationId: String,
        requestId: String,
        message: ChatConversationMessage,
        hasUnreadReply: Boolean
    ): Boolean = synchronized(chatConversationsLock) {
        var changed = false
        val updated = getChatConversations().map { conversation ->
            if (conversation.id != conversationId || conversation.requestId != requestId) {
                conversation
            } else {
                changed = true
                // The reply is merged through upsertCompletedChatMessage and every request field
                // is reset, which ends the request; the unread flag takes the caller's value.
                conversation.copy(
                    messages = upsertCompletedChatMessage(conversation.messages, message),
                    requestId = "",
                    requestStatus = "",
                    requestRelayJobId = "",
                    requestRelayBaseUrl = "",
                    requestStartedAt = 0L,
                    hasUnreadReply = hasUnreadReply,
                    updatedAt = System.currentTimeMillis()
                )
            }
        }
        if (changed) saveChatConversations(updated)
        changed
    }

    @Synchronized
    fun appendChatConversationMessage(
        conversationId: String,
        message: ChatConversationMessage,
        requestId: String = "",
        requestStatus: String = "",
        hasUnreadReply: Boolean = false
    ) = synchronized(chatConversationsLock) {
        val updated = getChatConversations().map { conversation ->
            if (conversation.id != conversationId) {
                conversation
            } else {
                val existingMessages = conversation.messages
                // A message whose id is already present is not added again, but the request fields
                // and unread flag are still updated.
                val alreadyExists = existingMessages.any { it.id == message.id }
                // A blank request id also clears the relay fields and start time; the default
                // hasUnreadReply of false clears the unread mark.
                conversation.copy(
                    messages = if (alreadyExists) conversation.messages else conversation.messages + message,
                    requestId = requestId,
                    requestStatus = requestStatus,
                    requestRelayJobId = if (requestId.isBlank()) "" else conversation.requestRelayJobId,
                    requestRelayBaseUrl = if (requestId.isBlank()) "" else conversation.requestRelayBaseUrl,
                    requestStartedAt = if (requestId.isBlank()) 0L else conversation.requestStartedAt,
                    hasUnreadReply = hasUnreadReply,
                    updatedAt = System.currentTimeMillis()
                )
            }
        }
        saveChatConversations(updated)
    }

    fun markChatConversationRead(conversationId: String) {
        synchronized(chatConversationsLock) {
            // Saves the list even when no conversation changed.
            val updated = getChatConversations().map { conversation ->
                if (conversation.id == conversationId && conversation.hasUnreadReply) {
                    conversation.copy(hasUnreadReply = false)
                } else {
                    conversation
                }
            }
            saveChatConversations(updated)
        }
    }

    fun mergeChatConversationMessages(
        conversationId: String,
        messages: List<ChatConversationMessage>
    ): List<ChatConversation> {
        synchronized(chatConversationsLock) {
            // Messages whose id starts with "stream-" are left out.
            val storedMessages = messages.filterNot { it.id.startsWith("stream-") }
            // The incoming messages are combined with the stored ones through mergeChatMessages.
            val updated = getChatConversations().map { conversation ->
                if (conversation.id == conversationId) {
                    val mergedMessages = mergeChatMessages(conversation.messages, storedMessages)
                    // The title source is the text of the first user message in the merged list,
                    // or an empty string when there is none.
                    val firstUserText = mergedMessages.firstOrNull { it.role == "user" }?.text ?: ""
                    val title = Regex("").replace(firstUserText.trim(), " ")
                    // The name is replaced only when a non-blank title is derived, and then cut to
                    // 18 characters.
                    conversation.copy(
                        name = if (conversation.name.startsWith("") && title.isNotBlank()) title.take(18) else conversation.name,
                        messages = mergedMessages,
                        updatedAt = System.currentTimeMillis()
                    )
                } else {
                    conversation
                }
            }.sortedByDescending { it.updatedAt }
            saveChatConversations(updated)
            return updated
        }
    }

    fun clearChatConversations() {
        // Conversations stay but lose their messages; tool calls are kept, unlike
        // clearConversationHistory. The separate raw history is then reset to an empty JSON array.
        val cleared = getChatConversations().map { conversation ->
            conversation.copy(messages = emptyList(), updatedAt = System.currentTimeMillis())
        }
        saveChatConversations(cleared)
        saveChatHistory("[]")
    }

    fun getImageGenerationPromptTemplates(): List<SavedPromptTemplate> {
        return getSavedPromptTemplates(KEY_IMAGE_GENERATION_PROMPT_TEMPLATES)
    }

    fun saveImageGenerationPromptTemplate(name: String, content: String) {
        saveNamedPromptTemplate(KEY_IMAGE_GENERATION_PROMPT_TEMPLATES, name, content)
    }

    fun deleteImageGenerationPromptTemplate(id: String) {
        deleteSavedPromptTemplate(KEY_IMAGE_GENERATION_PROMPT_TEMPLATES, id)
    }

    fun getImageReversePromptTemplates(): List<SavedPromptTemplate> {
        // The new format wins whenever it holds any template; the legacy list is read only while
        // it is empty.
        val templates = getSavedPromptTemplates(KEY_IMAGE_REVERSE_PROMPT_TEMPLATES)
        if (templates.isNotEmpty()) return templates

        // Legacy prompts are trimmed, blanks dropped, duplicates removed and the first 30 kept.
        val legacyJson = prefs.getString(KEY_IMAGE_REVERSE_PROMPTS_LEGACY, null) ?: return emptyList()
        val legacyPrompts = runCatching {
            val type = object : TypeToken<List<String>>() {}.type
            gson.fromJson<List<String>>(legacyJson, type).orEmpty()
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinct()
                .take(30)
        }.getOrDefault(emptyList())

        if (legacyPrompts.isEmpty()) return emptyList()

        val now = System.currentTimeMillis()
        // Migrated templates are named "1", "2" and so on, with updatedAt one millisecond apart,
        // so the newest-first sort keeps the legacy order; for example, ["a", "b"] becomes "1" at
        // now and "2" at now minus 1.
        return legacyPrompts.mapIndexed { index, content ->
            SavedPromptTemplate(
                id = UUID.randomUUID().toString(),
                name = "${index + 1}",
                content = content,
                updatedAt = now - index
            )
        }.also { migrated ->
            saveSavedPromptTemplates(KEY_IMAGE_REVERSE_PROMPT_TEMPLATES, migrated)
            // The legacy key is removed only after the new list has been written, so later reads
            // use the new format.
            prefs.edit().remove(KEY_IMAGE_REVERSE_PROMPTS_LEGACY).apply()
        }
    }

    fun saveImageReversePromptTemplate(name: String, content: String) {
        saveNamedPromptTemplate(KEY_IMAGE_REVERSE_PROMPT_TEMPLATES, name, content)
    }

    fun deleteImageReversePromptTemplate(id: String) {
        deleteSavedPromptTemplate(KEY_IMAGE_REVERSE_PROMPT_TEMPLATES, id)
    }

    private fun getSavedPromptTemplates(key: String): List<SavedPromptTemplate> {
        val json = prefs.getString(key, null) ?: return emptyList()
        // Names and content are trimmed, empty ones removed, ids deduplicated, the rest sorted
        // newest first and cut to MAX_PROMPT_TEMPLATES. A blank id gets a random UUID that is not
        // saved back.
        return runCatching {
            val type = object : TypeToken<List<SavedPromptTemplate>>() {}.type
            gson.fromJson<List<SavedPromptTemplate>>(json, type).orEmpty()
                .map { template ->
                    template.copy(
                        id = (template.id ?: "").ifBlank { UUID.randomUUID().toString() },
                        name = (template.name ?: "").trim(),
                        content = (template.content ?: "").trim()
                    )
                }
                .filter { it.name.isNotBlank() && it.content.isNotBlank() }
                .distinctBy { it.id }
                .sortedByDescending { it.updatedAt }
                .take(MAX_PROMPT_TEMPLATES)
        }.getOrDefault(emptyList())
    }

    private fun saveNamedPromptTemplate(key: String, name: String, content: String) {
        val normalizedName = name.trim()
        val normalizedContent = content.trim()
        // A blank name or blank content after trimming saves nothing.
        if (normalizedName.isBlank() || normalizedContent.isBlank()) return

        val templates = getSavedPromptTemplates(key)
        // A name that matches an existing one, ignoring case, reuses its id and overwrites it; for
        // example, saving "portrait" replaces a template named "Portrait" and stores the new
        // spelling.
        val templateId = templates.firstOrNull { it.name.equals(normalizedName, ignoreCase = true) }?.id
            ?: UUID.randomUUID().toString()
        val saved = SavedPromptTemplate(
            id = templateId,
            name = normalizedName,
            content = normalizedContent,
            updatedAt = System.currentTimeMillis()
        )
        // The saved template goes first and its old copy is removed.
        saveSavedPromptTemplates(key, listOf(saved) + templates.filterNot { it.id == saved.id })
    }

    private fun deleteSavedPromptTemplate(key: String, id: String) {
        saveSavedPromptTemplates(key, getSavedPromptTemplates(key).filterNot { it.id == id })
    }

    private fun saveSavedPromptTemplates(key: String, templates: List<SavedPromptTemplate>) {
        // Keeps the first MAX_PROMPT_TEMPLATES in the given order, so callers put the newest
        // first.
        prefs.edit().putString(key, gson.toJson(templates.take(MAX_PROMPT_TEMPLATES))).apply()
    }

    // ============= 模型能力缓存 =============

    private val capabilityCachePrefix = "dcap_"

    // 保存检测到的模型能力（比例和画质）
    fun saveDetectedCapabilities(baseUrl: String, modelName: String, ratios: List<String>, qualities: List<String>) {
        val normalizedUrl = baseUrl.lowercase().trimEnd(*charArrayOf())
        val normalizedModel = modelName.lowercase()
        // Key is the cache prefix plus the hash of the lowercased URL and model joined by "|".
        val key = capabilityCachePrefix + "${normalizedUrl}|${normalizedModel}".hashCode()
        val json = gson.toJson(mapOf("ratios" to ratios, "qualities" to qualities))
        prefs.edit().putString(key, json).apply()
    }

    // 获取已缓存的模型能力，返回比例和画质列表
    fun getDetectedCapabilities(baseUrl: String, modelName: String): Pair<List<String>, List<String>>? {
        val normalizedUrl = baseUrl.lowercase().trimEnd(*charArrayOf())
        val normalizedModel = modelName.lowercase()
        val key = capabilityCachePrefix + "${normalizedUrl}|${normalizedModel}".hashCode()
        val json = prefs.getString(key, null) ?: return null
        return try {
            val type = object : com.google.gson.reflect.TypeToken<Map<String, List<String>>>() {}.type
            val map = gson.fromJson<Map<String, List<String>>>(json, type)
            val ratios = map["ratios"] ?: return null
            val qualities = map["qualities"] ?: return null
            // Both lists must be present and ratios non-empty; qualities may be empty. A parse
            // failure gives null.
            if (ratios.isNotEmpty()) Pair(ratios, qualities) else null
        } catch (_: Exception) { null }
    }

    fun applyCustomApiAccess(enabled: Boolean) {
        // Turning access on changes nothing; only turning it off moves the selections to built-in
        // or server-managed entries.
        if (enabled) return
        val currentImage = getCurrentImageApiId()
        // An image selection that is missing or not built in moves to the first built-in image
        // config; if there is none, the selection stays.
        if (currentImage == null || !currentImage.startsWith("builtin-image", ignoreCase = true)) {
            getImageApiConfigs().firstOrNull { it.id.startsWith("builtin-image", ignoreCase = true) }?.let {
                saveCurrentImageApiId(it.id)
            }
        }

        val currentChat = getCurrentChatApiId()
        // The chat selection moves unless it is a server-managed chat config; if none exists, it
        // stays.
        if (currentChat == null || getChatApiConfigs().none { it.id == currentChat && it.isServerManagedChatApi() }) {
            getChatApiConfigs().firstOrNull { it.isServerManagedChatApi() }?.let {
                saveCurrentChatApiId(it.id)
            }
        }

        val currentMotion = getCurrentMotionApiId()
        // The motion selection moves to the first server-managed config, and with none it is
        // cleared, unlike image and chat.
        if (currentMotion == null || getMotionApiConfigs().none { it.id == currentMotion && it.serverManaged }) {
            getMotionApiConfigs().firstOrNull { it.serverManaged }?.let {
                saveCurrentMotionApiId(it.id)
            } ?: clearCurrentMotionApiId()
        }
    }

    fun saveShowCustomApiConfig(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_SHOW_CUSTOM_API_CONFIG, enabled).apply()
    }

    fun showCustomApiConfig(): Boolean {
        return prefs.getBoolean(KEY_SHOW_CUSTOM_API_CONFIG, false)
    }

    fun saveMotionApiConfigs(configs: List<MotionApiConfig>) {
        saveEncryptedJson(KEY_MOTION_API_CONFIGS_SECURE, KEY_MOTION_API_CONFIGS, gson.toJson(configs))
    }

    fun saveImageParameterProfile(baseUrl: String, modelName: String, profile: ImageModelParameterProfile) {
        val normalizedKey = "${baseUrl.lowercase().trimEnd(*charArrayOf())}|${modelName.lowercase()}"
        // Key is the hash of the lowercased URL and model joined by "|".
        val prefKey = "image_param_profile_${normalizedKey.hashCode()}"

        val existingStr = prefs.getString(prefKey, null)
        // A stored profile that fails to parse counts as missing.
        val existing: ImageModelParameterProfile? = if (existingStr != null)
            runCatching { gson.fromJson(existingStr, ImageModelParameterProfile::class.java) }.getOrNull()
        else null

        val merged = if (existing != null) {
            // Non-empty fields of the new profile win; blank or empty ones take the stored value,
            // and reference-image support is kept if either profile has it.
            profile.copy(
                modelName = profile.modelName.ifBlank { existing.modelName.ifBlank { modelName } },
                endpoint = profile.endpoint.ifBlank { existing.endpoint },
                apiFormat = profile.apiFormat.ifBlank { existing.apiFormat },
                ratios = profile.ratios.ifEmpty { existing.ratios },
                resolutions = profile.resolutions.ifEmpty { existing.resolutions },
                qualities = profile.qualities.ifEmpty { existing.qualities },
                sizeMatrix = profile.sizeMatrix.ifEmpty { existing.sizeMatrix },
                requestFields = profile.requestFields.ifEmpty { existing.requestFields },
                supportsReferenceImages = profile.supportsReferenceImages || existing.supportsReferenceImages,
                source = profile.source.ifBlank { existing.source }
            )
        } else {
            profile
        }

        val builtIn = ImageModelParameterProfiles.builtIn(modelName)
        // A built-in profile with both an endpoint and an API format replaces whatever was passed
        // in, so saving cannot change the profile of such a model.
        val finalProfile = if (builtIn?.endpoint?.isNotBlank() == true && builtIn.apiFormat.isNotBlank()) {
            builtIn.copy(modelName = modelName)
        } else {
            merged
        }

        prefs.edit()
            .putString(prefKey, gson.toJson(finalProfile))
            .apply()
    }

    fun getImageParameterProfile(baseUrl: String, modelName: String): ImageModelParameterProfile? {
        val normalizedKey = "${baseUrl.lowercase().trimEnd(*charArrayOf())}|${modelName.lowercase()}"
        val prefKey = "image_param_profile_${normalizedKey.hashCode()}"

        // 读取已保存的 profile
        val saved = prefs.getString(prefKey, null)?.let { json ->
            try {
                gson.fromJson(json, ImageModelParameterProfile::class.java)
            } catch (e: Exception) { null }
        }?.takeIf { it.endpoint.isNotBlank() || it.apiFormat.isNotBlank() || it.ratios.isNotEmpty() || it.resolutions.isNotEmpty() || it.qualities.isNotEmpty() }

        // 完整的内置 profile 优先
        val builtIn = ImageModelParameterProfiles.builtIn(modelName)
        // A complete built-in profile always wins and is saved back whenever it differs from the
        // stored one.
        if (builtIn?.endpoint?.isNotBlank() == true && builtIn.apiFormat.isNotBlank()) {
            val result = builtIn.copy(modelName = modelName)
            // 持久化到 SharedPreferences
            if (saved != result) {
                prefs.edit().putString(prefKey, gson.toJson(result)).apply()
            }
            return result
        }

        // Otherwise the saved profile, or a partial built-in profile, or null.
        return saved ?: builtIn
    }

    fun getMotionApiConfigs(): List<MotionApiConfig> {
        val json = readEncryptedJson(KEY_MOTION_API_CONFIGS_SECURE, KEY_MOTION_API_CONFIGS)
        if (json == null) return emptyList()
        val type = object : TypeToken<List<MotionApiConfig>>() {}.type
        return try {
            // No null fields are patched here, unlike getApiConfigs, and a parse failure gives an
            // empty list.
            gson.fromJson(json, type)
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun saveCurrentMotionApiId(id: String?) {
        // putString with null removes the key.
        prefs.edit().putString(KEY_CURRENT_MOTION_API_ID, id).apply()
    }

    fun getCurrentMotionApiId(): String? {
        return prefs.getString(KEY_CURRENT_MOTION_API_ID, null)
    }

    fun clearCurrentMotionApiId() {
        prefs.edit().remove(KEY_CURRENT_MOTION_API_ID).apply()
    }

    fun getCurrentMotionApi(): MotionApiConfig? {
        val configs = getMotionApiConfigs()
        // An unset id falls back to the first config, but a stale id returns null.
        val currentId = getCurrentMotionApiId() ?: return configs.firstOrNull()
        return configs.find { it.id == currentId }
    }

    fun saveAudioApiConfigs(configs: List<AudioApiConfig>) {
        val json = gson.toJson(configs)
        saveEncryptedJson(KEY_AUDIO_API_CONFIGS_SECURE, KEY_AUDIO_API_CONFIGS, json)
    }

    fun getAudioApiConfigs(): List<AudioApiConfig> {
        val json = readEncryptedJson(KEY_AUDIO_API_CONFIGS_SECURE, KEY_AUDIO_API_CONFIGS)
        if (json == null) return emptyList()
        val type = object : TypeToken<List<AudioApiConfig>>() {}.type
        val parsed: List<AudioApiConfig> = try {
            gson.fromJson(json, type)
        } catch (e: Exception) {
            return emptyList()
        }
        // Null fields are replaced, a blank provider becomes "generic", presets without a voice id
        // are dropped, and configs with a blank base URL are removed.
        return parsed.map { config ->
            config.copy(
                id = (config.id ?: "").ifBlank { UUID.randomUUID().toString() },
                name = config.name ?: "",
                baseUrl = config.baseUrl ?: "",
                apiKey = config.apiKey ?: "",
                provider = (config.provider ?: "").ifBlank { "generic" },
                selectedModel = config.selectedModel ?: "",
                availableModels = config.availableModels ?: emptyList(),
                voicePresetModel = config.voicePresetModel ?: "",
                voicePresets = config.voicePresets.orEmpty().map { preset ->
                    preset.copy(
                        voiceId = preset.voiceId ?: "",
                        name = preset.name ?: "",
                        gender = preset.gender ?: "",
                        styleDescription = preset.styleDescription ?: "",
                        previewUrl = preset.previewUrl ?: ""
                    )
                }.filter { preset -> preset.voiceId.isNotBlank() }
            )
        }.filter { config -> config.baseUrl.isNotBlank() }
    }

    fun saveCurrentAudioApiId(id: String?) {
        prefs.edit().putString(KEY_CURRENT_AUDIO_API_ID, id).apply()
    }

    fun getCurrentAudioApiId(): String? {
        return prefs.getString(KEY_CURRENT_AUDIO_API_ID, null)
    }

    fun clearCurrentAudioApiId() {
        prefs.edit().remove(KEY_CURRENT_AUDIO_API_ID).apply()
    }

    fun getCurrentAudioApi(): AudioApiConfig? {
        val configs = getAudioApiConfigs()
        val currentId = getCurrentAudioApiId()
        // Unlike the image, chat and motion lookups, an unset or stale id falls back to the first
        // config.
        return configs.find { it.id == currentId } ?: configs.firstOrNull()
    }

    fun saveCurrentMotionTransferSelection(apiId: String, modelName: String) {
        // Only the two fixed API ids checked here are stored; any other id is ignored and the
        // previous choice stays.
        if (apiId != "huiyu-cloud-motion" && apiId != "youyun-motion-workflow") return
        prefs.edit()
            .putString(KEY_CURRENT_MOTION_TRANSFER_API_ID, apiId)
            .putString(KEY_CURRENT_MOTION_TRANSFER_MODEL, modelName)
            .apply()
    }

    fun getCurrentMotionTransferApi(): MotionApiConfig {
        val cloud = MotionTransferProtocol.cloudApiConfig()
        val youyun = MotionTransferProtocol.youyunApiConfig()
        // Returns the second MotionTransferProtocol config when the stored id equals its id; any
        // other or missing id returns the cloud config. The stored model name is not read here.
        return when (prefs.getString(KEY_CURRENT_MOTION_TRANSFER_API_ID, null)) {
            youyun.id -> youyun
            else -> cloud
        }
    }

    fun getMotionTransferMode(): String {
        val saved = prefs.getString(KEY_MOTION_TRANSFER_MODE, DEFAULT_MOTION_TRANSFER_MODE).orEmpty()
        // A stored value that is not one of the two modes falls back to
        // DEFAULT_MOTION_TRANSFER_MODE.
        return saved.takeIf { it in setOf(MOTION_MODE_REFERENCE_VIDEO, MOTION_MODE_CHARACTER_REPLACEMENT) }
            ?: DEFAULT_MOTION_TRANSFER_MODE
    }

    fun saveMotionTransferMode(mode: String) {
        // An unknown mode is stored as the default, so reads always return a known mode.
        val safeMode = mode.takeIf { it in setOf(MOTION_MODE_REFERENCE_VIDEO, MOTION_MODE_CHARACTER_REPLACEMENT) }
            ?: DEFAULT_MOTION_TRANSFER_MODE
        prefs.edit().putString(KEY_MOTION_TRANSFER_MODE, safeMode).apply()
    }

    fun saveGeneratedVideos(videos: List<GeneratedVideo>) {
        synchronized(generatedVideosLock) {
            // No size cap applies to videos, unlike images.
            prefs.edit().putString(accountStorageKey("generated_videos"), gson.toJson(videos)).commit()
        }
    }

    fun getGeneratedVideos(): List<GeneratedVideo> {
        return synchronized(generatedVideosLock) {
            val json = prefs.getString(accountStorageKey("generated_videos"), null) ?: return emptyList()
            val type = object : TypeToken<List<GeneratedVideo>>() {}.type
            try {
                gson.fromJson(json, type)
            } catch (e: Exception) {
                emptyList()
            }
        }
    }

    fun upsertGeneratedVideo(video: GeneratedVideo): List<GeneratedVideo> {
        return synchronized(generatedVideosLock) {
            // The new video goes first and any old copy with the same id is removed.
            val updated = listOf(video) + getGeneratedVideos().filter { it.id != video.id }
            prefs.edit().putString(accountStorageKey("generated_videos"), gson.toJson(updated)).commit()
            updated
        }
    }

    fun updateGeneratedVideo(id: String, transform: (GeneratedVideo) -> GeneratedVideo): List<GeneratedVideo> {
        return synchronized(generatedVideosLock) {
            // Writes every time, even when the id is not found or the transform changes nothing.
            val updated = getGeneratedVideos().map { video ->
                if (video.id == id) transform(video) else video
            }
            prefs.edit().putString(accountStorageKey("generated_videos"), gson.toJson(updated)).commit()
            updated
        }
    }

    fun deleteGeneratedVideo(id: String): List<GeneratedVideo> {
        return synchronized(generatedVideosLock) {
            val updated = getGeneratedVideos().filter { it.id != id }
            prefs.edit().putString(accountStorageKey("generated_videos"), gson.toJson(updated)).commit()
            updated
        }
    }

    fun getChatNickname(): String = ""

    companion object {
        /**
         * Seconds used for image estimates when no duration samples exist.
         */
        const val DEFAULT_IMAGE_GENERATION_SECONDS = 90
        /**
         * A 128-bit tag adds 16 bytes to each ciphertext and must match the length used when
         * encrypting.
         */
        const val GCM_TAG_BITS = 128
        /**
         * Equals the base name passed to accountStorageKey for image tasks, so the stored key is
         * this value plus "@" and the account id.
         */
        const val IMAGE_GENERATION_TASKS_KEY = "image_generation_tasks"
        const val IMAGE_REVERSE_TASKS_KEY = "image_reverse_tasks"
        const val KEYSTORE = "AndroidKeyStore"
        /**
         * Removing or renaming this alias makes every stored ciphertext undecryptable, and readers
         * then get null or empty lists.
         */
        const val KEY_ALIAS = "calsatec_api_config_key"

        private const val PREFS_NAME = "ai_forge_prefs"
        private const val CHAT_CONVERSATIONS_KEY_V1 = "chat_conversations_v1"
        private const val CURRENT_CHAT_CONVERSATION_ID_KEY = "current_chat_conversation_id"
        private const val KEY_SHOW_CUSTOM_API_CONFIG = "show_custom_api_config"
        private const val KEY_IMAGE_REVERSE_PROMPTS_LEGACY = "image_reverse_prompts"
        private const val KEY_IMAGE_GENERATION_PROMPT_TEMPLATES = "image_generation_prompt_templates"
        private const val KEY_IMAGE_REVERSE_PROMPT_TEMPLATES = "image_reverse_prompt_templates"
        private const val KEY_MOTION_API_CONFIGS = "motion_api_configs"
        private const val KEY_MOTION_API_CONFIGS_SECURE = "motion_api_configs_secure"
        /**
         * Caps both prompt template lists on read and on save.
         */
        private const val MAX_PROMPT_TEMPLATES = 50
        private const val KEY_CURRENT_MOTION_API_ID = "current_motion_api_id"
        private const val KEY_AUDIO_API_CONFIGS = "audio_api_configs"
        private const val KEY_AUDIO_API_CONFIGS_SECURE = "audio_api_configs_secure"
        private const val KEY_CURRENT_AUDIO_API_ID = "current_audio_api_id"
        private const val KEY_MOTION_TRANSFER_MODE = "motion_transfer_mode"
        private const val KEY_CURRENT_MOTION_TRANSFER_MODEL = "current_motion_transfer_model"
        private const val KEY_CURRENT_MOTION_TRANSFER_API_ID = "current_motion_transfer_api_id"
        /**
         * These mode strings are the stored values themselves; changing one makes stored modes
         * invalid, and reads then return the default.
         */
        private const val MOTION_MODE_REFERENCE_VIDEO = "参考视频动作迁移"
        private const val MOTION_MODE_CHARACTER_REPLACEMENT = "视频替换人物"
        private const val DEFAULT_MOTION_TRANSFER_MODE = MOTION_MODE_CHARACTER_REPLACEMENT

        private val generatedImagesLock = Any()
        private val imageGenerationTasksLock = Any()
        private val generatedVideosLock = Any()
        private val videoHistoryLock = Any()
        private val chatConversationsLock = Any()
        private val accountSessionLock = Any()
    }
}

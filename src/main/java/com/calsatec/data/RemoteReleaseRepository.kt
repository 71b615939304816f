/*
 * Asks the backend for the app's latest release and remembers a newer one in private shared
 * preferences. checkLatest builds the release URL from a base address and makes a blocking OkHttp
 * call on the IO dispatcher. It turns the outcomes into a RemoteReleaseCheckResult, updating or
 * clearing the cached release as it goes. checkUpdateForce wraps it with the saved address and
 * this build's version, cachedRequiredRelease later reads the cache without a network call, and
 * get hands out one shared instance.
 */
package com.calsatec.data

import android.content.Context
import com.google.gson.Gson
import com.calsatec.BuildConfig
import com.calsatec.model.RemoteRelease
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class RemoteReleaseRepository private constructor(private val context: Context) {
    private val gson = Gson()
    private val prefs = context.getSharedPreferences(
        "",
        Context.MODE_PRIVATE
    )
    /**
     * Connect and read each have their own limit, and callTimeout caps the whole request at 20
     * seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10L, TimeUnit.SECONDS)
        .readTimeout(15L, TimeUnit.SECONDS)
        .callTimeout(20L, TimeUnit.SECONDS)
        .build()

    suspend fun checkLatest(
        baseUrl: String,
        appId: String,
        currentVersionCode: Int
    ): RemoteReleaseCheckResult = withContext(Dispatchers.IO) {
        val normalizedBase = baseUrl.trim().trimEnd(*charArrayOf())
        if (normalizedBase.isBlank()) {
            return@withContext RemoteReleaseCheckResult(false, false, message = "")
        }
        // A base ending in .json is taken as a data-file address and rejected, since the release
        // path is appended to it below.
        if (normalizedBase.endsWith(".json", ignoreCase = true)) {
            return@withContext RemoteReleaseCheckResult(
                success = false,
                updateAvailable = false,
                message = "请配置云端服务地址，而不是单独的数据文件地址"
            )
        }
        val url = "$normalizedBase/api/v1/apps/$appId/releases/latest?versionCode=$currentVersionCode"
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .get()
            .build()
        try {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                when {
                    // A 204, or a successful empty body, means there is no newer release; only 204
                    // also clears the cached release.
                    response.code == 204 || (response.isSuccessful && body.isBlank()) -> {
                        if (response.code == 204) {
                            prefs.edit().remove("latest_release").apply()
                        }
                        RemoteReleaseCheckResult(
                            success = true,
                            updateAvailable = false,
                            message = "当前已是最新版本"
                        )
                    }
                    // Other HTTP failures report just the status code as the message.
                    !response.isSuccessful -> RemoteReleaseCheckResult(false, false, message = "" + response.code)
                    else -> {
                        val release = gson.fromJson(body, RemoteRelease::class.java)
                        if (!release.isUpdateFor(currentVersionCode)) {
                            // Clearing here keeps cachedRequiredRelease from returning a release
                            // this version already has.
                            prefs.edit().remove("latest_release").apply()
                            RemoteReleaseCheckResult(true, false, release, "当前已是最新版本")
                        } else {
                            prefs.edit().putString("latest_release", gson.toJson(release)).apply()
                            RemoteReleaseCheckResult(true, true, release, "")
                        }
                    }
                }
            }
        } catch (error: Throwable) {
            // Network errors, timeouts and JSON parse failures end here as an unsuccessful result
            // instead of escaping.
            RemoteReleaseCheckResult(false, false, message = error.message ?: "")
        }
    }

    /**
     * Checks now against the saved backend address. Returns the newer release, or null when this
     * version is current; a failed check throws with its message.
     */
    suspend fun checkUpdateForce(platform: String): RemoteRelease? {
        val result = checkLatest(PreferencesManager(context).getRemoteContentUrl(), "com.calsatec", BuildConfig.VERSION_CODE)
        if (!result.success) throw IllegalStateException(result.message)
        // A parsed release that is not an update yields null, the same as no release.
        return result.release?.takeIf { result.updateAvailable }
    }

    /**
     * Returns the cached release only when isRequiredFor accepts the current version; no cached
     * value or unreadable JSON gives null.
     */
    fun cachedRequiredRelease(currentVersionCode: Int): RemoteRelease? = try {
        gson.fromJson(
            prefs.getString("latest_release", null),
            RemoteRelease::class.java
        )?.takeIf { it.isRequiredFor(currentVersionCode) }
    } catch (_: Throwable) {
        null
    }

    companion object {
        @Volatile
        private var instance: RemoteReleaseRepository? = null

        /**
         * Double-checked locking on the volatile field creates a single instance, and keeping the
         * application context means no shorter-lived context is held.
         */
        fun get(context: Context): RemoteReleaseRepository = instance ?: synchronized(this) {
            instance ?: RemoteReleaseRepository(context.applicationContext).also { instance = it }
        }
    }
}

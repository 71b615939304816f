/*
 * Fetches the public models of one kind from the remote content server and turns the JSON reply
 * into UnifiedPublicModel values. fetch runs on the IO dispatcher, and runCatching turns any
 * thrown error into a failed Result instead of letting it escape. Such errors include a non-2xx
 * status and a body that is not valid JSON. While parsing, it passes any billing display mode to
 * BillingDisplay. It then hands the filtered list to ModelGroupCatalog.save before returning it.
 */
package com.calsatec.data

import com.calsatec.model.ModelPerformanceBadges
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object UnifiedModelCatalog {
    /**
     * One client is shared by every fetch, and the 30-second call timeout caps the whole request,
     * so a slow connect plus a slow read cannot run past it.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()

    suspend fun fetch(
        preferences: PreferencesManager,
        kind: String
    ): Result<List<UnifiedPublicModel>> = withContext(Dispatchers.IO) {
        runCatching {
            // Trailing slashes are trimmed so that a base ending in one or more '/' still gives a
            // single slash before api/v1/models.
            val base = preferences.remoteContentUrl.trimEnd('/')
            val request = Request.Builder()
                .url("$base/api/v1/models?kind=$kind")
                .header("Accept", "application/json")
                .get()
                .build()
            // use closes the response on both the success path and the throw path.
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                // The body is read before the status check so that the error payload can go into
                // the exception message, which becomes the Result's failure.
                if (!response.isSuccessful) {
                    throw IllegalStateException(
                        apiError(body, "读取模型失败 HTTP ${response.code}").toString()
                    )
                }
                // A body that is not a JSON object throws here, and runCatching reports that as a
                // failed Result.
                val data = JSONObject(body)
                // Billing is optional, and when it is absent this call leaves BillingDisplay
                // untouched.
                data.optJSONObject("billing")?.let { billing ->
                    BillingDisplay.configure(billing.optString("billingDisplayMode"))
                }
                // A missing items field yields an empty list, which is still saved and returned.
                val rows = data.optJSONArray("items") ?: JSONArray()
                val models = buildList {
                    for (index in 0 until rows.length()) {
                        // Non-object entries are skipped instead of failing the whole fetch.
                        val item = rows.optJSONObject(index) ?: continue
                        val id = item.optString("id").trim()
                        // Kind is compared after trimming, so for a requested "image" a row with "
                        // image " is kept and a row with "chat" is dropped.
                        if (id.isBlank() || item.optString("kind").trim() != kind) continue
                        val capabilities = item.optJSONObject("capabilities") ?: JSONObject()
                        val pricing = item.optJSONObject("pricing") ?: JSONObject()
                        // A blank display name falls back to id. Badge values that are NaN,
                        // negative or, for the success rate, outside 0 to 100 become null rather
                        // than dropping the row.
                        add(
                            UnifiedPublicModel(
                                id = id,
                                kind = item.optString("kind").trim(),
                                displayName = item.optString("displayName").trim()
                                    .ifBlank { id },
                                capabilities = capabilities,
                                pricing = pricing,
                                groupId = item.optString("groupId"),
                                groupName = item.optString("groupName"),
                                groupDescription = item.optString("groupDescription"),
                                performanceBadges = item.optJSONObject("performanceBadges")
                                    ?.let { badges ->
                                        ModelPerformanceBadges(
                                            averageDurationMs = badges
                                                .optDouble("averageDurationMs", Double.NaN)
                                                .takeIf { value ->
                                                    value.isFinite() && value >= 0.0
                                                },
                                            successRate = badges
                                                .optDouble("successRate", Double.NaN)
                                                .takeIf { value ->
                                                    value.isFinite() && value in 0.0..100.0
                                                }
                                        )
                                    }
                            )
                        )
                    }
                }
                // Saving runs only after a successful parse, so a failed fetch never reaches
                // ModelGroupCatalog.save.
                ModelGroupCatalog.save(preferences, kind, models)
                models
            }
        }
    }
}

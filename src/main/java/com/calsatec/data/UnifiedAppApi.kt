/*
 * Picks the first non-blank of "detail", "message" and "error" from the JSON body, using fallback
 * when none is set or raw is not JSON.
 */
package com.calsatec.data

import org.json.JSONObject

internal fun apiError(raw: String, fallback: String): String {
    return runCatching {
        JSONObject(raw).optString("detail").ifBlank {
            JSONObject(raw).optString("message").ifBlank { JSONObject(raw).optString("error") }
        }
    }.getOrDefault("").ifBlank { fallback }
}

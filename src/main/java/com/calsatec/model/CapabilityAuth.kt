/*
 * Carries a header name, a scheme and extra headers; Gson reads them from snake_case JSON keys.
 */
package com.calsatec.model

import com.google.gson.annotations.SerializedName

/**
 * When a key is absent, the defaults give the header "Authorization" and the scheme "Bearer".
 */
data class CapabilityAuth(
    @SerializedName("header") val header: String = "Authorization",
    @SerializedName("scheme") val scheme: String = "Bearer",
    @SerializedName("extra_headers") val extraHeaders: Map<String, String> = emptyMap()
)

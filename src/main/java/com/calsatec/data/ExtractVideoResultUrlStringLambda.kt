/*
 * Reads one string field of a JSON object by key, with surrounding whitespace trimmed.
 */
package com.calsatec.data

import org.json.JSONObject

private class ExtractVideoResultUrlStringLambda(
    private val value: Any,
) : (String) -> String {
    /**
     * optString yields an empty string when the key is absent.
     */
    override operator fun invoke(key: String): String = (value as JSONObject).optString(key).trim()
}

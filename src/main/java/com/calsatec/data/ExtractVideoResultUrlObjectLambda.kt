/*
 * Maps a field name to the video result URL found in that object's value, one level deeper.
 */
package com.calsatec.data

import org.json.JSONObject

private class ExtractVideoResultUrlObjectLambda(
    private val value: Any,
    private val depth: Int,
) : (String) -> String {
    /**
     * Throws ClassCastException unless value is a JSONObject.
     */
    override operator fun invoke(name: String): String = UnifiedAppApi.extractVideoResultUrl((value as JSONObject).opt(name), depth + 1)
}

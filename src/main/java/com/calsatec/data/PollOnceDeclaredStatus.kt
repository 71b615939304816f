/*
 * Reads the string at a path in the held JSON object.
 */
package com.calsatec.data

import org.json.JSONObject

private class PollOnceDeclaredStatus(
    private val json: JSONObject,
) : (String) -> String {
    override fun invoke(path: String): String = VideoGenerationProtocol.jsonPathString(json, path)
}

/*
 * Reads the string at a given path in the held JSON object.
 */
package com.calsatec.data

import org.json.JSONObject

private class PostSubmissionDeclaredVideoUrl(
    private val json: JSONObject,
) : (String) -> String {
    override fun invoke(path: String): String = VideoGenerationProtocol.jsonPathString(json, path)
}

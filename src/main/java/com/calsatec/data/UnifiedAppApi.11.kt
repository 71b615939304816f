package com.calsatec.data

import java.io.IOException
import org.json.JSONObject

object UnifiedAppApi {
    /**
     * As an IOException, this is caught by any handler for IOException.
     */
    class TaskLookupException(val statusCode: Int, message: String) : IOException(message) {
        /**
         * Only 401, 403, 404, 410 and 422 count as terminal, so any other code, such as 429 or any
         * 5xx, leaves terminal false.
         */
        val terminal: Boolean get() = statusCode in setOf(401, 403, 404, 410, 422)
    }

    data class RemoteVideoEntry(
        val id: String,
        val name: String,
        val assetId: String,
        val sourceTaskId: String,
        val mediaType: String,
        val sizeBytes: Long,
        val contentUrl: String,
        val thumbnailUrl: String,
        val createdAtMillis: Long,
        val prompt: String,
        val generationOptions: JSONObject,
        val durationSeconds: Double = 0.0
    )

    data class RemoteVideoEpisode(val id: String, val seriesId: String, val name: String, val entries: List<RemoteVideoEntry>)
    data class RemoteVideoSeries(val id: String, val name: String, val episodes: List<RemoteVideoEpisode>)
    data class RemoteVideoLibrary(val series: List<RemoteVideoSeries>)

    data class TaskState(
        val id: String,
        val status: String,
        val resultUrl: String = "",
        val resultText: String = "",
        val errorMessage: String = "",
        val modelDisplayName: String = "",
        val chargedCredits: Double = 0.0,
        val submissionStage: String = "",
        val resultWarning: String = ""
    ) {
        /**
         * Matching is exact and case-sensitive, so any other status, including an unknown one, is
         * not finished.
         */
        val isFinished: Boolean get() = status in setOf("succeeded", "failed", "cancelled")
    }

}

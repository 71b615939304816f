/*
 * Gson-mapped description of how to read a response: lists of lookup paths for results, task ids,
 * statuses and errors, a single poll path and a poll path list, success and failure status lists,
 * and a stream format string.
 */
package com.calsatec.model

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to an empty list or empty string, so an empty JSON object yields an
 * instance with nothing set.
 */
data class CapabilityResponseContract(
    @SerializedName("result_paths")
    val resultPaths: List<String> = emptyList(),
    @SerializedName("task_id_paths")
    val taskIdPaths: List<String> = emptyList(),
    @SerializedName("status_paths")
    val statusPaths: List<String> = emptyList(),
    @SerializedName("error_paths")
    val errorPaths: List<String> = emptyList(),
    @SerializedName("poll_path")
    val pollPath: String = "",
    @SerializedName("poll_paths")
    val pollPaths: List<String> = emptyList(),
    @SerializedName("success_statuses")
    val successStatuses: List<String> = emptyList(),
    @SerializedName("failure_statuses")
    val failureStatuses: List<String> = emptyList(),
    @SerializedName("stream_format")
    val streamFormat: String = "",
)

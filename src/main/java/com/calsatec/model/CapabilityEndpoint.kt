/*
 * Holds endpoint settings parsed by Gson: submit and poll paths, lists of paths for task ids,
 * statuses and results, and maps for renaming fields, typing values, filling defaults and
 * translating modes. Success and failure status lists and an upload mode complete it.
 */
package com.calsatec.model

import com.google.gson.annotations.SerializedName

/**
 * pollPath is a single string while pollPaths is a list, and both can be set together; uploadMode
 * defaults to "base64", and every other field defaults to empty.
 */
data class CapabilityEndpoint(
    @SerializedName("submit_path") val submitPath: String = "",
    @SerializedName("poll_path") val pollPath: String = "",
    @SerializedName("poll_paths") val pollPaths: List<String> = emptyList(),
    @SerializedName("result_paths") val resultPaths: List<String> = emptyList(),
    @SerializedName("task_id_paths") val taskIdPaths: List<String> = emptyList(),
    @SerializedName("status_paths") val statusPaths: List<String> = emptyList(),
    @SerializedName("field_map") val fieldMap: Map<String, String> = emptyMap(),
    @SerializedName("value_types") val valueTypes: Map<String, String> = emptyMap(),
    @SerializedName("default_values") val defaultValues: Map<String, String> = emptyMap(),
    @SerializedName("mode_map") val modeMap: Map<String, String> = emptyMap(),
    @SerializedName("success_statuses") val successStatuses: List<String> = emptyList(),
    @SerializedName("failure_statuses") val failureStatuses: List<String> = emptyList(),
    @SerializedName("upload_mode") val uploadMode: String = "base64"
)

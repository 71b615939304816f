/*
 * Quote request body; Gson writes modelId as model_id and nests the inputs object.
 */
package com.calsatec.data

import com.google.gson.annotations.SerializedName

data class VideoTokenQuoteRequest(
    @SerializedName("model_id") val modelId: String,
    val inputs: VideoTokenQuoteInputs,
)

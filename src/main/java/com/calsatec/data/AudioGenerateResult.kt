package com.calsatec.data

// The outcome of one speech generation (or of merging line audio): the local audio file on success,
// the error otherwise, with the endpoint, protocol and response shape that the runtime stats record.
data class AudioGenerateResult(
    val success: Boolean,
    val localPath: String = "",
    val error: String = "",
    val endpoint: String = "",
    val protocol: String = "",
    val responseShape: String = ""
)

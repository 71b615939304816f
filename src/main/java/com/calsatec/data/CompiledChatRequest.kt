/*
 * Holds one prepared chat request: its protocol family, endpoint, headers and JSON body text.
 */
package com.calsatec.data

data class CompiledChatRequest(
    val family: ChatProtocolFamily,
    val endpoint: String,
    val headers: Map<String, String>,
    val bodyJson: String
)

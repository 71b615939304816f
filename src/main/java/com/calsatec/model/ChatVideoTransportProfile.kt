/*
 * Records a family and endpoint string; updatedAt defaults to zero.
 */
package com.calsatec.model

data class ChatVideoTransportProfile(
    val family: String = "",
    val endpoint: String = "",
    val updatedAt: Long = 0L
)

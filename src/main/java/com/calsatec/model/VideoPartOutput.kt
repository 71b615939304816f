/*
 * Record of one video part with its local path and the batch and shot ids it covers; createdAt
 * defaults to the time of construction in epoch milliseconds.
 */
package com.calsatec.model

data class VideoPartOutput(
    val id: String = "",
    val name: String = "",
    val batchIds: List<String> = emptyList(),
    val shotIds: List<String> = emptyList(),
    val localPath: String = "",
    val createdAt: Long = System.currentTimeMillis()
)

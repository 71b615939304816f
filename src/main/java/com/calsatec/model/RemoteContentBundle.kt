/*
 * Wraps a revision of remote content items with schema and app metadata.
 */
package com.calsatec.model

data class RemoteContentBundle(
    val schemaVersion: Int = 1,
    val appId: String = "com.calsatec",
    val revision: String = "",
    val updatedAt: Long = 0L,
    val items: List<RemoteContentItem> = emptyList()
)

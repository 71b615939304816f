/*
 * Describes one remote content entry; the defaults make it an enabled, non-forced announcement
 * with display policy ONCE and zero priority.
 */
package com.calsatec.model

data class RemoteContentItem(
    val id: String = "",
    val type: String = "announcement",
    val title: String = "",
    val body: String = "",
    val version: String = "",
    val displayPolicy: String = "ONCE",
    val priority: Int = 0,
    val enabled: Boolean = true,
    val forceDisplay: Boolean = false,
    val maximumVersionCode: Int = 0,
    val imageUrl: String = "",
    val updatedAt: Long = 0L
)

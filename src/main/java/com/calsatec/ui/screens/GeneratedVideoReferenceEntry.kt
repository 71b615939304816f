/*
 * Holds one entry's id, local file path, title, description and Long timestamp.
 */
package com.calsatec.ui.screens

internal data class GeneratedVideoReferenceEntry(
    val id: String,
    val localPath: String,
    val title: String,
    val description: String,
    val timestamp: Long
)

/*
 * String keys for episode export states; options lists every state once, starting from idle.
 */
package com.calsatec.model

/**
 * 单集成片导出状态。
 */
object EpisodeOutputStatus {
    const val IDLE = "idle"
    const val EXPORTING = "exporting"
    const val COMPLETED = "completed"
    const val FAILED = "failed"
    const val CANCELLED = "cancelled"

    val options = listOf(IDLE, EXPORTING, COMPLETED, FAILED, CANCELLED)
}

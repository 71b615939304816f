/*
 * Lifecycle states of an image-generation task; isTerminal is false for QUEUED, RUNNING and
 * INTERRUPTED.
 */
package com.calsatec.model

enum class ImageGenerationTaskStatus {
    QUEUED,
    RUNNING,
    INTERRUPTED,
    COMPLETED,
    FAILED,
    CANCELLED
    ;

    val isTerminal: Boolean get() = this == COMPLETED || this == FAILED || this == CANCELLED
}

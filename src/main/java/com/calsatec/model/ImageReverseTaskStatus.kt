/*
 * Lists the five states an image-reverse task can take.
 */
package com.calsatec.model

enum class ImageReverseTaskStatus {
    QUEUED,
    RUNNING,
    COMPLETED,
    FAILED,
    CANCELLED,
}

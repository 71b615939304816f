/*
 * Wraps a value-and-message listener so callers pass only a percentage, which is also embedded in
 * the message.
 */
package com.calsatec.data

fun mixBackgroundAudioProgress(onProgress: (Int, String) -> Unit): (Int) -> Unit {
    return { progress -> onProgress(progress, "正在混音 $progress%") }
}

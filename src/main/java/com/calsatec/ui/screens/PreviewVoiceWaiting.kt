/*
 * Suspends for eight seconds, then replaces the preview status with a still-preparing message.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun previewVoiceWaiting(previewStatus: MutableState<String>) {
    delay(8_000)
    previewStatus.value = "试听音频仍在准备中，请稍候…"
}

/*
 * Wraps a voice-preview request as a zero-argument function object, so it can be passed wherever a
 * () -> Unit callback is expected. Invoking it forwards the captured preset and the shared Compose
 * states to playVoicePreview.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import com.calsatec.model.AudioVoicePreset
import kotlinx.coroutines.CoroutineScope

/**
 * The class holds MutableState references rather than their values, so playVoicePreview reads what
 * the states contain when the action is invoked, not what they held at construction.
 */
private class PlayVoicePreviewAction(
    private val preset: AudioVoicePreset,
    private val scope: CoroutineScope,
    private val voicePlayer: MutableState<MediaPlayer?>,
    private val playingVoiceId: MutableState<String>,
    private val context: Context,
    private val apiKey: MutableState<String>,
    private val voiceMsg: MutableState<String>,
    private val generatingPreviewVoiceId: MutableState<String>,
    private val name: MutableState<String>,
    private val baseUrl: MutableState<String>,
    private val provider: MutableState<String>,
    private val selectedModel: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // No coroutine is launched here, unlike the refresh action; the scope is handed on and the
        // preset goes last.
        playVoicePreview(
            scope,
            voicePlayer,
            playingVoiceId,
            context,
            apiKey,
            voiceMsg,
            generatingPreviewVoiceId,
            name,
            baseUrl,
            provider,
            selectedModel,
            preset
        )
    }
}

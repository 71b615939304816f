/*
 * Binds one voice preset and all the player, preview-file, message and progress state to a
 * callback with no arguments. Calling it hands them to previewAudioVoicePreset, so a click handler
 * can start a preview without passing anything.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import com.calsatec.model.AudioApiConfig
import com.calsatec.model.AudioVoicePreset
import kotlinx.coroutines.CoroutineScope

private class PreviewPresetAction(
    private val preset: AudioVoicePreset,
    private val audioApi: AudioApiConfig,
    private val scope: CoroutineScope,
    private val playerState: MutableState<MediaPlayer?>,
    private val playingVoiceIdState: MutableState<String?>,
    private val generatedPreviewPathsState: MutableState<Map<String, String>>,
    private val context: Context,
    private val previewMessageState: MutableState<String>,
    private val generatingVoiceIdState: MutableState<String?>
) : () -> Unit {
    override operator fun invoke() {
        // Named arguments keep the many state parameters, most of the same type, from being mixed
        // up when passed along.
        previewAudioVoicePreset(
            audioApi = audioApi,
            scope = scope,
            playerState = playerState,
            playingVoiceIdState = playingVoiceIdState,
            generatedPreviewPathsState = generatedPreviewPathsState,
            context = context,
            previewMessageState = previewMessageState,
            generatingVoiceIdState = generatingVoiceIdState,
            preset = preset
        )
    }
}

/*
 * Packages a voice-preset refresh as a () -> Unit callback. When invoked, it starts a coroutine in
 * the given scope and runs refreshVoicePresets with the media kind, the context and the shared
 * Compose states.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calsatec.model.AudioVoicePreset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class RefreshVoicePresetsAction(
    private val scope: CoroutineScope,
    private val kind: MediaApiKind,
    private val context: Context,
    private val baseUrl: MutableState<String>,
    private val apiKey: MutableState<String>,
    private val selectedModel: MutableState<String>,
    private val isFetchingVoices: MutableState<Boolean>,
    private val voiceMsg: MutableState<String>,
    private val voicePresetModel: MutableState<String>,
    private val voicePresets: MutableState<List<AudioVoicePreset>>
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once and refreshVoicePresets runs inside the launched coroutine, where
        // it may suspend. Each invocation launches its own coroutine, so calls are not serialized
        // here.
        scope.launch {
            refreshVoicePresets(
                kind,
                context,
                baseUrl,
                apiKey,
                selectedModel,
                isFetchingVoices,
                voiceMsg,
                voicePresetModel,
                voicePresets
            )
        }
    }
}

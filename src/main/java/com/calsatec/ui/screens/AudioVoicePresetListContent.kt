/*
 * Fills a lazy list with one voice preset card per filtered voice and wires each card's preview
 * button to generate and play audio inside a coroutine on the given scope. Shared Compose states
 * link all the cards: the id of the voice being generated, the id of the voice playing, a map of
 * generated file paths per voice id, and a message for the user. Only one preview can be
 * generating at a time, because a tap is ignored while the generating id is set.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.calsatec.model.AudioApiConfig
import com.calsatec.model.AudioVoicePreset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AudioVoicePresetListContent(
    private val filteredVoices: List<AudioVoicePreset>,
    private val selectedVoiceId: String,
    private val onSelect: (AudioVoicePreset) -> Unit,
    private val generatingVoiceId: MutableState<String?>,
    private val audioApi: AudioApiConfig,
    private val scope: CoroutineScope,
    private val player: MutableState<MediaPlayer?>,
    private val playingVoiceId: MutableState<String?>,
    private val generatedPreviewPaths: MutableState<Map<String, String>>,
    private val context: Context,
    private val previewMessage: MutableState<String?>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyListScope: LazyListScope) {
        val voices = filteredVoices
        val previewGenerating = generatingVoiceId
        val api = audioApi
        val previewScope = scope
        val mediaPlayer = player
        val previewPlaying = playingVoiceId
        val previewPaths = generatedPreviewPaths
        val appContext = context
        val messageState = previewMessage

        // Items are keyed by voice id, so ids must be unique within filteredVoices or the lazy
        // list throws. The content type is always null, so all cards share one type.
        lazyListScope.items(
            voices.size,
            { index -> voices[index].id },
            { null },
        ) { index ->
            val voice = voices[index]
            // generatingPreview and playingPreview compare the shared ids with this voice's id, so
            // at most one card shows each state. The generate button stays visible until a
            // non-blank path for this voice is in the map.
            VoicePresetCard(
                voice = voice,
                selected = voice.id == selectedVoiceId,
                onClick = { onSelect(voice) },
                generatingPreview = previewGenerating.value == voice.id,
                onPreview = {
                    if (previewGenerating.value != null) return@VoicePresetCard
                    previewGenerating.value = voice.id
                    previewScope.launch {
                        try {
                            // onPathReady builds a new map rather than mutating the old one, so
                            // the state change is seen. A second path for the same voice id
                            // replaces the first.
                            playVoicePreview(
                                context = appContext,
                                audioApi = api,
                                voice = voice,
                                player = mediaPlayer,
                                onPlaying = { previewPlaying.value = it },
                                onFinished = { previewPlaying.value = null },
                                onPathReady = { path ->
                                    previewPaths.value = previewPaths.value + (voice.id to path)
                                },
                            )
                            // The fixed message is set only after playVoicePreview returns without
                            // throwing. The generating id is then cleared so another card can
                            // start a preview.
                            messageState.value = "预览音频已生成"
                            previewGenerating.value = null
                        } catch (err: Exception) {
                            // The exception's message is shown, or a fixed fallback when it is
                            // null. Both the generating and playing ids are reset so no card stays
                            // stuck in either state.
                            messageState.value = err.message ?: "生成语音预览失败"
                            previewGenerating.value = null
                            previewPlaying.value = null
                        }
                    }
                },
                playingPreview = previewPlaying.value == voice.id,
                showGeneratePreview = previewPaths.value[voice.id].isNullOrBlank(),
            )
        }
    }
}

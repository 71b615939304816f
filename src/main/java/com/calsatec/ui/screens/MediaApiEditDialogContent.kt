/*
 * Wraps the media API edit dialog body in a rounded dark card that fills the dialog's width and
 * most of its height. All editor state is owned by the caller and passed straight through
 * unchanged to MediaApiEditDialogBody. That state covers the connection fields, model lists and
 * search, voice presets and the preview player. This function therefore keeps no state of its own
 * and only adds the container. Tapping the card's background clears focus through the supplied
 * FocusManager.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import com.calsatec.model.AudioVoicePreset
import com.calsatec.ui.components.clearFocusOnBackgroundTap
import com.calsatec.ui.theme.darkBackground2
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState parameters are passed in rather than created here, so their values last only as
 * long as the caller keeps them. The plain lists displayModels and providers change only when the
 * caller recomposes with new values.
 */
@Composable
internal fun MediaApiEditDialogContent(
    focusManager: FocusManager,
    existingConfig: MediaApiDraft?,
    kind: MediaApiKind,
    onDismiss: () -> Unit,
    name: MutableState<String>,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    providers: List<Pair<String, String>>,
    provider: MutableState<String>,
    isFetching: MutableState<Boolean>,
    scope: CoroutineScope,
    fetchMsg: MutableState<String>,
    unclassifiedModels: MutableState<Set<String>>,
    modelList: MutableState<List<String>>,
    selectedModel: MutableState<String>,
    isTesting: MutableState<Boolean>,
    context: Context,
    testMsg: MutableState<String>,
    searchQuery: MutableState<String>,
    displayModels: List<String>,
    voicePresetModel: MutableState<String>,
    voicePresets: MutableState<List<AudioVoicePreset>>,
    voiceMsg: MutableState<String>,
    isFetchingVoices: MutableState<Boolean>,
    generatingPreviewVoiceId: MutableState<String>,
    voicePlayer: MutableState<MediaPlayer>,
    playingVoiceId: MutableState<String?>,
    errorMsg: MutableState<String>,
    onSave: (MediaApiDraft) -> Unit
) {
    // fillMaxHeight(0.92f) leaves 8% of the available height free. clearFocusOnBackgroundTap comes
    // after the size modifiers, so it acts on the whole sized card.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.92f)
            .clearFocusOnBackgroundTap(focusManager),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = darkBackground2)
    ) {
        MediaApiEditDialogBody(
            existingConfig = existingConfig,
            kind = kind,
            onDismiss = onDismiss,
            name = name,
            baseUrl = baseUrl,
            apiKey = apiKey,
            providers = providers,
            provider = provider,
            isFetching = isFetching,
            scope = scope,
            fetchMsg = fetchMsg,
            unclassifiedModels = unclassifiedModels,
            modelList = modelList,
            selectedModel = selectedModel,
            isTesting = isTesting,
            context = context,
            testMsg = testMsg,
            searchQuery = searchQuery,
            displayModels = displayModels,
            voicePresetModel = voicePresetModel,
            voicePresets = voicePresets,
            voiceMsg = voiceMsg,
            isFetchingVoices = isFetchingVoices,
            generatingPreviewVoiceId = generatingPreviewVoiceId,
            voicePlayer = voicePlayer,
            playingVoiceId = playingVoiceId,
            errorMsg = errorMsg,
            onSave = onSave
        )
    }
}

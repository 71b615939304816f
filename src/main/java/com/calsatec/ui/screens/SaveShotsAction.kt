package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import com.calsatec.model.StoryboardShot

// Click handler that hands the current shot list to onSave
internal fun SaveShotsAction(
    onSave: (List<StoryboardShot>) -> Unit,
    shots: MutableState<List<StoryboardShot>>,
): () -> Unit = { onSave(shots.value) }

/*
 * Plays a batch's merged video by setting the shared playing-shot state to a completed
 * StoryboardShot built from the batch and the project's default ratio and resolution.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoGenerationBatch
import com.calsatec.model.VideoProject

internal class PlayMergedShotAction(
    private val batch: VideoGenerationBatch,
    private val project: VideoProject,
    private val playingShot: MutableState<StoryboardShot?>
) : () -> Unit {
    /**
     * Each call builds a fresh shot; a batch with id b1 yields shot id merged_b1.
     */
    override fun invoke() {
        // Wraps the batch's merged video in a synthetic shot so the player can show it
        playingShot.value = StoryboardShot(
            id = "merged_${batch.id}",
            title = "${batch.name}分段成片",
            modelName = batch.modelName,
            ratio = project.defaultRatio,
            resolution = project.defaultResolution,
            resultVideoPath = batch.mergedVideoPath,
            status = "completed"
        )
    }
}

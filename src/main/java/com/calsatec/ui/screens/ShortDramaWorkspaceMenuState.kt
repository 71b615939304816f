/*
 * Thin pass-through accessors over Compose MutableState holders: each setter assigns the given
 * value, which recomposes every composable that read that state, and each getter returns the value
 * held at the moment of the call. They hold no state of their own.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

// The accessors the project menu's actions read and write the workspace's state through.
internal fun setShowProjectMenu(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setShowCreateProject(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setShowEditProject(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setConfirmDeleteProject(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setEditedProjectName(state: MutableState<String>, value: String) { state.value = value }
internal fun setSelectedProjectId(state: MutableState<String>, value: String) { state.value = value }
/**
 * The batch-id getters return the set held at call time; the workspace replaces these sets with
 * new ones rather than changing them in place.
 */
internal fun getRunningBatchIds(state: MutableState<Set<String>>): Set<String> = state.value
internal fun getMergingBatchIds(state: MutableState<Set<String>>): Set<String> = state.value
internal fun getIsMergingSelectedBatches(state: MutableState<Boolean>): Boolean = state.value
internal fun getIsMergingEpisode(state: MutableState<Boolean>): Boolean = state.value

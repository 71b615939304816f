/*
 * Callback object that writes the chosen asset into a shared nullable state, replacing any asset
 * stored there before.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ProjectAsset

internal class AssetDeleteAction(
    private val deletingAsset: MutableState<ProjectAsset?>,
) : Function1<ProjectAsset, Unit> {
    override fun invoke(it: ProjectAsset) {
        deletingAsset.value = it
    }
}

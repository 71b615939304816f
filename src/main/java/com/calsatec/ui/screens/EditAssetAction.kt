/*
 * Binds one asset to the edit callback, so the edit action needs no arguments when it runs.
 */
package com.calsatec.ui.screens

import com.calsatec.model.ProjectAsset

internal class EditAssetAction(
    private val onEditProjectAsset: Function1<ProjectAsset, Unit>,
    private val asset: ProjectAsset,
) : Function0<Unit> {

    override fun invoke() {
        onEditProjectAsset.invoke(asset)
    }
}

/*
 * Binds one asset to the delete callback, so the delete action needs no arguments when it runs.
 */
package com.calsatec.ui.screens

import com.calsatec.model.ProjectAsset

internal class DeleteAssetAction(
    private val onDeleteProjectAsset: Function1<ProjectAsset, Unit>,
    private val asset: ProjectAsset,
) : Function0<Unit> {

    override fun invoke() {
        onDeleteProjectAsset.invoke(asset)
    }
}

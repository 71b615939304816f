/*
 * Binds one asset to the add-images callback, so a caller can trigger it later with no arguments.
 */
package com.calsatec.ui.screens

import com.calsatec.model.ProjectAsset

internal class AddAssetImagesAction(
    private val onAddProjectAssetImages: Function1<ProjectAsset, Unit>,
    private val asset: ProjectAsset,
) : Function0<Unit> {

    override fun invoke() {
        onAddProjectAssetImages.invoke(asset)
    }
}

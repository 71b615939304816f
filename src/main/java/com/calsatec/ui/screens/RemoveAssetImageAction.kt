/*
 * Binds one asset to the remove-image callback, so the caller only has to supply the image string
 * when it runs.
 */
package com.calsatec.ui.screens

import com.calsatec.model.ProjectAsset

internal class RemoveAssetImageAction(
    private val onRemoveProjectAssetImage: Function2<ProjectAsset, String, Unit>,
    private val asset: ProjectAsset,
) : Function1<String, Unit> {

    override fun invoke(image: String) {
        onRemoveProjectAssetImage.invoke(asset, image)
    }
}

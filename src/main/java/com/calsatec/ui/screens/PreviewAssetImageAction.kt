/*
 * Binds one asset to the preview callback, so the caller only has to supply the image string when
 * it runs.
 */
package com.calsatec.ui.screens

import com.calsatec.model.ProjectAsset

internal class PreviewAssetImageAction(
    private val onPreviewProjectAssetImage: Function2<ProjectAsset, String, Unit>,
    private val asset: ProjectAsset,
) : Function1<String, Unit> {

    override fun invoke(image: String) {
        onPreviewProjectAssetImage.invoke(asset, image)
    }
}

package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calsatec.model.ProjectAsset
import com.calsatec.model.VideoProject

class ProjectAssetItemContent(
    private val items: List<Any>,
    private val project: VideoProject,
    private val onEditProjectAsset: (ProjectAsset) -> Unit,
    private val onDeleteProjectAsset: (ProjectAsset) -> Unit,
    private val onAddProjectAssetImages: (ProjectAsset) -> Unit,
    private val onRemoveProjectAssetImage: (ProjectAsset, String) -> Unit,
    private val onPreviewProjectAssetImage: (ProjectAsset, String) -> Unit,
) {
    @Composable
    fun Item(scope: LazyItemScope, index: Int) {
        // Every entry of items must be a ProjectAsset, or this cast throws.
        val asset = items[index] as ProjectAsset
        // Each action binds this row's asset, so a callback always receives the asset of the card
        // that fired it.
        ProjectAssetCard(
            project = project,
            asset = asset,
            onEdit = ProjectAssetEditAction(onEditProjectAsset, asset),
            onDelete = DeleteAssetAction(onDeleteProjectAsset, asset),
            onAddImages = ProjectAssetAddImagesAction(onAddProjectAssetImages, asset),
            onRemoveImage = ProjectAssetRemoveImageAction(onRemoveProjectAssetImage, asset),
            onPreviewImage = ProjectAssetPreviewImageAction(onPreviewProjectAssetImage, asset),
        )
    }
}

/** Binds one asset so the edit control needs no arguments. */
internal class ProjectAssetEditAction(private val onEditProjectAsset: (ProjectAsset) -> Unit, private val asset: ProjectAsset) : () -> Unit {
    override fun invoke() = onEditProjectAsset(asset)
}

/** Binds one asset so its add-images control needs no arguments. */
internal class ProjectAssetAddImagesAction(private val onAddProjectAssetImages: (ProjectAsset) -> Unit, private val asset: ProjectAsset) : () -> Unit {
    override fun invoke() = onAddProjectAssetImages(asset)
}

/** Binds one asset; the thumbnail passes the id of the reference image to remove. */
internal class ProjectAssetRemoveImageAction(private val onRemoveProjectAssetImage: (ProjectAsset, String) -> Unit, private val asset: ProjectAsset) : (String) -> Unit {
    override fun invoke(imageId: String) = onRemoveProjectAssetImage(asset, imageId)
}

/** Binds one asset; the thumbnail passes the id of the reference image to preview. */
internal class ProjectAssetPreviewImageAction(private val onPreviewProjectAssetImage: (ProjectAsset, String) -> Unit, private val asset: ProjectAsset) : (String) -> Unit {
    override fun invoke(imageId: String) = onPreviewProjectAssetImage(asset, imageId)
}

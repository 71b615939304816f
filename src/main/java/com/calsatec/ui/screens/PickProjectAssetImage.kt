/*
 * Starts picking reference images for a project asset, or shows a short toast instead when the
 * asset already holds nine or more reference images.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.calsatec.model.ProjectAsset

private class PickProjectAssetImage(
    private val context: Context,
    private val projectAssetImagePicker: ManagedActivityResultLauncher<String, List<Uri>>,
    private val pendingProjectAssetImageTargetId: MutableState<String?>
) : (ProjectAsset) -> Unit {
    override fun invoke(asset: ProjectAsset) {
        // orEmpty counts a null list as zero; for example, 8 stored ids pass to the picker and 9
        // stop here.
        if (asset.referenceAssetIds.orEmpty().size >= 9) {
            Toast.makeText(context, "该素材最多保存 9 张参考图", Toast.LENGTH_SHORT).show()
        } else {
            // The target id is stored before launching because the picker returns only URIs, which
            // must later be matched to this asset.
            pendingProjectAssetImageTargetId.value = asset.id
            projectAssetImagePicker.launch("image/*")
        }
    }
}

/*
 * Takes newly picked reference images and looks up each one's display name, using a placeholder
 * when the name is blank. It then passes the existing and new URIs to persistReferenceImageDrafts
 * on the IO dispatcher. Finally it merges the returned names into the current map and writes both
 * UI states and the saved draft.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.data.queryLocalDisplayName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 处理新选中的参考图：读取显示名称，在 IO 线程中载入图片，合并名称后更新状态并保存草稿。
 * @param uris 新选中的图片。
 * @param prefsManager 偏好设置管理器。
 * @param context 上下文环境。
 * @param existing 已有的参考图。
 * @param referenceImageNames 参考图名称状态。
 * @param referenceImageUris 参考图列表状态。
 */
suspend fun commitReferenceImagePicks(
    uris: List<Uri>,
    prefsManager: PreferencesManager,
    context: Context,
    existing: List<Uri>,
    referenceImageNames: MutableState<Map<String, String>>,
    referenceImageUris: MutableState<List<Uri>>
) {
    // Keyed by URI string, so a URI picked twice keeps its last name; names are read here, before
    // the IO switch.
    val nameMap = uris.associateBy(
        { it.toString() },
        { queryLocalDisplayName(context, it).ifBlank { "未命名素材" } }
    )
    val (picks, copiedNames) = withContext(Dispatchers.IO) {
        persistReferenceImageDrafts(context, existing, uris)
    }
    val mergedNames = mergeReferenceImageNames(
        referenceImageNames.value,
        picks,
        copiedNames,
        nameMap
    )
    referenceImageUris.value = picks
    referenceImageNames.value = mergedNames
    // mapNotNull drops picks whose path is null, so the saved path list can be shorter than picks.
    prefsManager.saveImageReferenceDraftPaths(picks.mapNotNull { it.path })
    prefsManager.saveImageReferenceDraftNames(mergedNames)
}

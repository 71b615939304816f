/*
 * Fetches the asset list of a past generation task for the signed-in account and picks assets in
 * the server's stated order. It downloads each asset into a folder for that account and task,
 * reusing files whose size already matches. Progress text goes to onProgress, and the result pairs
 * each asset's metadata with its local file. The account id is checked again after each file, so
 * switching accounts mid-restore aborts.
 */
package com.calsatec.data

import java.io.File
import org.json.JSONObject

suspend fun restoreHistoryReferences(
    preferences: PreferencesManager, taskId: String, onProgress: (String)->Unit, directory: File
): List<HistoryReferenceFile> {
    val accountId = preferences.appAccountSession?.user?.id
        ?: error("请先登录后复用素材")
    // A taskId such as huiyu-task:abc becomes abc; ids without the prefix pass unchanged.
    val cleanTaskId = taskId.removePrefix("huiyu-task:")
    // Ids keep to the characters the app's own file-name sanitisers keep ([A-Za-z0-9._-]).
    require(cleanTaskId.matches(Regex("[A-Za-z0-9._-]+"))) { "" }
    onProgress("")
    val assets = UnifiedAppApi.executeAuthorized(preferences, request = RestoreHistoryReferencesRequest(preferences, cleanTaskId))
        .let { (code, body) -> if (code !in 200..299) error(apiError(body, "")) else JSONObject(body) }
    val assetMap = assets.optJSONArray("assets")?.let { a -> buildList { for (i in 0 until a.length()) add(UnifiedAppApi.parseRemoteAsset(a.getJSONObject(i))) } }.orEmpty().associateBy { it.id }
    // An empty or missing id list falls back to every asset in response order.
    val orderedIds = assets.optJSONArray("assetIds")?.takeIf { it.length() > 0 }?.let { ids -> List(ids.length()) { ids.getString(it) } }
    // An id in assetIds that is absent from assets fails the whole restore.
    val selected = orderedIds?.map { assetMap[it] ?: error("") } ?: assetMap.values.toList()
    // Each disallowed character in the account id becomes _, so a@b maps to folder a_b.
    val directoryForTask = File(directory, Regex("[^A-Za-z0-9._-]").replace(accountId, "_")).resolve(cleanTaskId).apply { mkdirs() }
    return selected.distinctBy { it.id }.mapIndexed { i, asset ->
        require(asset.id.matches(Regex("[A-Za-z0-9._-]+"))) { "" }
        // The name's extension is kept only if alphanumeric; otherwise image and video types fall
        // back to jpg and mp4.
        val extension = File(asset.name).extension.takeIf { it.matches(Regex("[A-Za-z0-9]+")) } ?: when { asset.mediaType.startsWith("image/") -> "jpg"; asset.mediaType.startsWith("video/") -> "mp4"; else -> "" }
        File(directoryForTask, "${asset.id}.$extension").also {
            onProgress("正在恢复参考素材 ${i + 1}/${selected.size}")
            // A failed download deletes the partial file and rethrows.
            if (!it.isFile || it.length() == 0L || asset.sizeBytes > 0L && it.length() != asset.sizeBytes) UnifiedAppApi.downloadAsset(preferences, asset.id, it).getOrElse { error -> it.delete(); throw error }
            require(preferences.appAccountSession?.user?.id == accountId) { "账号已切换，请重新打开生成历史" }
        }.let { HistoryReferenceFile(asset.id, asset.name, asset.mediaType, it) }
    }
}

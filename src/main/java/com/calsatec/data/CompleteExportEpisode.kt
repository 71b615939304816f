/*
 * Builds the episode update applied when an export finishes, taking the output path from a shared
 * reference cell that must hold a merge result before invoke runs.
 */
package com.calsatec.data

import com.calsatec.model.DramaEpisode
import com.calsatec.model.EpisodeOutputVersion
import kotlin.jvm.internal.Ref

internal class CompleteExportEpisode(
    private val result: Ref.ObjectRef<VideoMergeResult>,
    private val version: EpisodeOutputVersion,
    private val preset: String,
    private val subtitlePath: String
) : (DramaEpisode) -> DramaEpisode {
    override fun invoke(current: DramaEpisode): DramaEpisode {
        val outputPath = result.element.outputPath
        // Versions keep the newest 20 and log lines the newest 100; with 20 stored versions,
        // adding this one drops the oldest.
        return current.copy(
            finalOutputPath = outputPath,
            adoptedOutputVersionId = version.id,
            outputPreset = preset,
            outputVersions = (current.outputVersions + version).takeLast(20),
            outputStatus = "completed",
            outputProgress = 100,
            outputMessage = "成片导出完成",
            outputLogLines = (current.outputLogLines + "成片导出完成：${version.name}").takeLast(100),
            subtitlePath = subtitlePath
        )
    }
}

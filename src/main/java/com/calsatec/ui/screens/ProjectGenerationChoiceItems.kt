/*
 * Chip selection compares each option string with the project's defaultAudioMode, so at most equal
 * strings light up; a click hands the project, callback and option to AudioModeChipClick.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calsatec.model.VideoProject

/**
 * 音频模式 chip 列表的条目内容：按索引取出选项并显示为可选 chip。
 */
internal class ProjectGenerationChoiceItems(
    private val items: List<String>,
    private val project: VideoProject,
    private val onProjectChange: (VideoProject) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, otherwise this throws IndexOutOfBoundsException.
        val item = items[index]
        VideoChoiceChip(
            label = item,
            selected = (project.defaultAudioMode == item),
            onClick = AudioModeChipClick(onProjectChange, project, item),
        )
    }
}

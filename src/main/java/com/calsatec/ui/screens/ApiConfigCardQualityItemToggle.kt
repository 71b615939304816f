/*
 * Checkbox change callback that toggles one quality. When the captured checked flag is true, the
 * quality is filtered out of the temporary list, and when it is false, the quality is appended.
 * For example, [a, b] with b checked becomes [a].
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

/** 已选中的清晰度移除，未选中的加入 */
internal class ApiConfigCardQualityItemToggle(
    private val checked: Boolean,
    private val qual: String,
    private val tmpQualities: MutableState<List<String>>
) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
        tmpQualities.value =
            if (checked) tmpQualities.value.filter { it != qual }
                .toMutableList() else (tmpQualities.value + qual).toMutableList()
    }
}

/*
 * Checkbox change callback that toggles one aspect ratio. When the captured checked flag is true,
 * every copy is removed from the temporary list, and when it is false, the ratio is appended. For
 * example, [1:1] with 16:9 unchecked becomes [1:1, 16:9].
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

/** 已选中的比例移除，未选中的加入 */
internal class ApiConfigCardRatioItemToggle(
    private val checked: Boolean,
    private val ratio: String,
    private val tmpRatios: MutableState<List<String>>
) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
        tmpRatios.value =
            if (checked) tmpRatios.value.filter { it != ratio }
                .toMutableList() else (tmpRatios.value + ratio).toMutableList()
    }
}

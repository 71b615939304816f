/*
 * Click callback that toggles one quality in the temporary list. The checked flag captured at
 * construction, not the list's current contents, decides whether the quality is removed or added.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

/** 已选中的清晰度移除，未选中的加入 */
internal class ApiConfigCardQualityItemClick(
    private val checked: Boolean,
    private val qual: String,
    private val tmpQualities: MutableState<List<String>>
) : Function0<Unit> {
    override fun invoke() {
        tmpQualities.value =
            if (checked) tmpQualities.value.filter { it != qual }
                .toMutableList() else (tmpQualities.value + qual).toMutableList()
    }
}

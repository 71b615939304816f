package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

/** The batch button's 本批完成后自动拼接 checkbox; the next batch created reads the state. */
internal class AutoMergeToggle(
    private val autoMerge: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        autoMerge.value = checked
    }
}

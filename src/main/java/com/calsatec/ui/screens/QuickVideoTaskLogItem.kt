package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.textSecondary

/** The task log under the submit row, with the running timer when there is one. */
internal class QuickVideoTaskLogItem(
    private val videoTimerText: String,
    private val taskLog: MutableState<List<String>>,
) {
    @Composable
    fun invoke(item: LazyItemScope) {
        if (videoTimerText.isNotBlank()) Text(videoTimerText, color = textSecondary, fontSize = 11.sp)
        taskLog.value.forEach { Text(it, color = textSecondary, fontSize = 11.sp) }
    }
}

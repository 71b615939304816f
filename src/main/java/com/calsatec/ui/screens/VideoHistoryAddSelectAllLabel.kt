/*
 * Builds the row content that labels a select-all toggle from the selection and task states.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calsatec.data.UnifiedAppApi
import com.calsatec.ui.theme.textSecondary

/**
 * The first text shows only when the counts match and tasks exist, so an empty task list always
 * gets the other text.
 */
internal fun videoHistoryAddSelectAllLabel(
    selectedIdsState: MutableState<Set<String>>,
    tasksState: MutableState<List<UnifiedAppApi.RemoteTask>>
): @Composable RowScope.() -> Unit = {
    Text(
        text = if (selectedIdsState.value.size == tasksState.value.size && tasksState.value.isNotEmpty()) "取消全选" else "全选",
        color = textSecondary
    )
}

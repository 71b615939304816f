/*
 * Shows the merge button's text, switching to a busy wording while isMergingEpisode is true, and
 * recomposes whenever that state changes.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.MergeButtonLabel(
    isMergingEpisode: MutableState<Boolean>
) {
    Text(if (isMergingEpisode.value) "正在合并整集..." else "合并整集", fontSize = 12.sp)
}

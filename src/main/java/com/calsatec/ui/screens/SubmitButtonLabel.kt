/*
 * Draws the submit button's content: a play icon, a small gap, and a label chosen by whether any
 * selected shot already has video candidates.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calsatec.model.StoryboardShot

private class SubmitButtonLabel(
    private val selectedShots: List<StoryboardShot>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override operator fun invoke(scope: RowScope) {
        Icon(
            Icons.Filled.PlayArrow,
            null,
            modifier = Modifier.size(19.dp),
        )
        Spacer(Modifier.size(7.dp))
        // One shot with candidates is enough for the "generate new candidate version" label. An
        // empty selection, or shots with no candidates, gives the "submit selected shots" label.
        Text(if (selectedShots.any { it.videoCandidates.isNotEmpty() }) "生成新的候选版本" else "提交所选分镜生成")
    }
}

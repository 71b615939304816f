/*
 * Draws the label of a shot's generate button inside a Row: a small play icon, a 2 dp gap and bold
 * 10 sp text.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.model.StoryboardShot

private class ShotButtonLabel(
    private val shot: StoryboardShot,
) {
    @Composable
    fun RowScope.Content() {
        // A null contentDescription marks the icon as decorative, so accessibility services
        // announce only the text beside it.
        Icon(Icons.Filled.PlayArrow, contentDescription = null, modifier = Modifier.size(15.dp))
        Spacer(Modifier.width(2.dp))
        // The text depends on the candidate count: zero video candidates shows 生成, one or more
        // shows 新候选.
        Text(if (shot.videoCandidates.isEmpty()) "生成" else "新候选", fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}

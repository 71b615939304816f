package com.calsatec.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.calsatec.data.UserFacingGenerationLog
import com.calsatec.model.ImageGenerationTask
import com.calsatec.ui.theme.textSecondary

/** The time an image task has taken: up to now while it runs, up to its last update once it has ended. */
@Composable
internal fun ImageGenerationTimerText(task: ImageGenerationTask, modifier: Modifier = Modifier) {
    val start = task.startedAt.takeIf { it > 0L } ?: task.createdAt
    val end = if (task.isTerminal) task.updatedAt else System.currentTimeMillis()
    Text(UserFacingGenerationLog.formatElapsed(((end - start) / 1000L).coerceAtLeast(0L)), modifier = modifier, color = textSecondary, fontSize = 10.sp)
}

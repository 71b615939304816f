/*
 * Provides a 22 dp play-arrow icon tinted accentGreen and labelled "播放视频" (play video), for any
 * slot that takes a parameterless composable.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calsatec.ui.theme.accentGreen

internal object PlayVideoIconSlot {
    /**
     * The lambda is built once on the object and then reused, not rebuilt per call.
     */
    @JvmField
    val playVideoIcon: @Composable () -> Unit = {
        Icon(Icons.Default.PlayArrow, "播放视频", Modifier.size(22.dp), accentGreen)
    }
}

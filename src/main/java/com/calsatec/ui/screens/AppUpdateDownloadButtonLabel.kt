/*
 * Chooses the download button's text from the shared downloadStarted flag, switching to the
 * in-progress label once the flag turns true.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.AppUpdateDownloadButtonLabel(
    downloadStarted: MutableState<Boolean>,
) {
    // Reading downloadStarted.value during composition subscribes this Text, so it recomposes
    // whenever the flag changes.
    Text(
        text = if (downloadStarted.value) "下载中" else "下载并安装",
        fontSize = 14.sp
    )
}

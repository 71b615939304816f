/*
 * Wraps the update download as a click handler that starts it at most once while downloadStarted
 * is false. It writes that flag and a status message into Compose state that other UI reads.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calsatec.data.AppUpdateInstaller
import com.calsatec.model.RemoteRelease

/**
 * Implementing the function type () -> Unit lets an instance be passed directly wherever an
 * onClick lambda is expected.
 */
internal class AppUpdateDownloadAction(
    private val context: Context,
    private val item: RemoteRelease,
    private val downloadStarted: MutableState<Boolean>,
    private val message: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Once the flag is true, later taps do nothing. Because the flag is set only after
        // downloadAndInstall returns, an exception from that call leaves it false.
        if (!downloadStarted.value) {
            AppUpdateInstaller.downloadAndInstall(context, item)
            downloadStarted.value = true
            message.value = "已开始下载，完成后请确认安装"
        }
    }
}

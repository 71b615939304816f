/*
 * Renders the update dialog body: a header, the caller's status message and, once a release is
 * known, its version, changelog and a download button, then buttons to check again and to close.
 * All state is held by the caller. The composable reads message, release, isChecking and
 * downloadStarted, and reports changes only through the on...Change callbacks, so the caller must
 * pass the new values back before the UI changes. Downloading hands the APK URL to the system
 * DownloadManager. Checking again runs a forced repository query in the given scope and caches the
 * result.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.data.PreferencesManager
import com.calsatec.data.RemoteReleaseRepository
import com.calsatec.model.RemoteRelease
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.cardBackground
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary
import com.calsatec.ui.theme.textTertiary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AppUpdateDialogContent(
    context: Context,
    scope: CoroutineScope,
    repository: RemoteReleaseRepository,
    prefsManager: PreferencesManager,
    message: String,
    release: RemoteRelease?,
    isChecking: Boolean,
    downloadStarted: Boolean,
    onMessageChange: (String) -> Unit,
    onReleaseChange: (RemoteRelease?) -> Unit,
    onDownloadingChange: (Boolean) -> Unit,
    onCheckingChange: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("应用更新", color = textPrimary, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "当前版本 v1.0.173",
            color = textTertiary,
            fontSize = 12.sp,
        )
        Spacer(modifier = Modifier.height(14.dp))
        Text(message, color = textSecondary, fontSize = 14.sp, lineHeight = 21.sp)

        // The release details and the download button appear only while release is non-null, so a
        // check that returns null hides them again.
        release?.let { item ->
            Spacer(modifier = Modifier.height(12.dp))
            Text("发现 v${item.versionName}", color = accentGreen, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            if (item.changelog.isNotBlank()) {
                Spacer(modifier = Modifier.height(6.dp))
                Text(item.changelog, color = textSecondary, fontSize = 13.sp, lineHeight = 20.sp)
            }
            Spacer(modifier = Modifier.height(14.dp))
            // The early return repeats the enabled = !downloadStarted check, so a click that
            // arrives before recomposition cannot enqueue a second download. The file goes to the
            // app's external Downloads directory and is named from the version: versionName 2.1.0
            // gives huiyu-ai-2.1.0.apk. Nothing here resets downloadStarted, so the button stays
            // disabled until the caller clears it.
            Button(
                onClick = {
                    if (downloadStarted) return@Button
                    val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as? android.app.DownloadManager
                    if (manager == null) {
                        // The as? cast gives null when the service is missing, and then nothing is
                        // enqueued.
                        onMessageChange("系统下载器不可用")
                        return@Button
                    }
                    val fileName = "huiyu-ai-${item.versionName}.apk"
                    val request = android.app.DownloadManager.Request(android.net.Uri.parse(item.apkUrl))
                        .setTitle("下载绘语AI")
                        .setDescription("正在下载 v${item.versionName}")
                        .setMimeType("application/vnd.android.package-archive")
                        .setNotificationVisibility(
                            android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                        )
                        .setDestinationInExternalFilesDir(context, android.os.Environment.DIRECTORY_DOWNLOADS, fileName)
                    manager.enqueue(request)
                    onDownloadingChange(true)
                    onMessageChange("正在下载 v${item.versionName}")
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp),
                enabled = !downloadStarted,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = purple700),
            ) {
                // The label reads "downloading" for as long as downloadStarted stays true.
                Text(if (downloadStarted) "下载中" else "下载更新", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }

        Spacer(modifier = Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(
                onClick = {
                    if (!isChecking) {
                        // Checking is flagged before the launch, so the button disables and the
                        // status text changes at once, and a second tap fails the isChecking
                        // guard.
                        onCheckingChange(true)
                        onMessageChange("正在检查更新…")
                        scope.launch {
                            try {
                                val fetched = repository.checkUpdateForce("android-mobile")
                                // The result is passed to the cache even when it is null.
                                prefsManager.cacheRemoteRelease(fetched)
                                // Passing null clears the shown release and hides the download
                                // block above.
                                onReleaseChange(fetched)
                                onMessageChange(if (fetched != null) {
                                    "发现新版本 v${fetched.versionName}"
                                } else {
                                    "当前已是最新版本"
                                })
                            } catch (error: Exception) {
                                // Any exception from the fetch or the cache is handled here. A
                                // null message becomes an empty string, so the text then ends at
                                // the colon.
                                onMessageChange("检查更新失败：${error.message.orEmpty()}")
                            } finally {
                                // This runs on success, failure or cancellation, so the check
                                // button is re-enabled in every case.
                                onCheckingChange(false)
                            }
                        }
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .height(42.dp),
                enabled = !isChecking,
                shape = RoundedCornerShape(12.dp),
                border = androidx.compose.foundation.BorderStroke(1.dp, cardBorder),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = textSecondary),
            ) {
                // The label reads "checking" while a request runs and "check again" otherwise.
                Text(if (isChecking) "检查中" else "重新检查", fontSize = 13.sp)
            }

            Button(
                onClick = onDismiss,
                modifier = Modifier
                    .weight(1f)
                    .height(42.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = cardBackground),
            ) {
                Text("关闭", fontSize = 12.sp)
            }
        }
    }
}

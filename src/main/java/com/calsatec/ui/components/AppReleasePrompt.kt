/*
 * Shows an update dialog when a newer app release is available and keeps it in step with the
 * remote release feed. The release to show lives in Compose state, starts from the repository
 * cache, and is refreshed by a polling loop tied to the lifecycle; the dialog is drawn only while
 * that state is non-null. An optional release can be dismissed for its version code, while a
 * required one cannot be dismissed and offers only installing, a browser download, or closing the
 * activity.
 */
package com.calsatec.ui.components

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

import com.calsatec.BuildConfig
import com.calsatec.data.AppUpdateInstaller
import com.calsatec.data.PreferencesManager
import com.calsatec.data.RemoteReleaseRepository
import com.calsatec.model.RemoteRelease

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Composable
fun AppReleasePrompt(prefsManager: PreferencesManager) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the context so the same repository instance is reused across recompositions.
    val repository = remember(context) { RemoteReleaseRepository.get(context) }
    val scope = rememberCoroutineScope()

    // Seeded from the cached required release for this build, so a required prompt can appear
    // before the first network check returns.
    var release by remember { mutableStateOf<RemoteRelease?>(repository.cachedRequiredRelease(BuildConfig.VERSION_CODE)) }
    // Zero means nothing has been dismissed; it is plain remember state, so a dismissal is lost
    // once this composable leaves composition.
    var dismissedVersionCode by remember { mutableStateOf(0) }
    var downloading by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }

    LaunchedEffect(lifecycleOwner, repository) {
        // repeatOnLifecycle cancels the loop on stop and restarts it on start, so every return to
        // STARTED checks at once instead of waiting out the delay.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Re-check for a newer release every five minutes while started.
            while (isActive) {
                val result = repository.checkLatest(
                    prefsManager.remoteContentUrl,
                    "com.calsatec",
                    BuildConfig.VERSION_CODE,
                )
                // A failed check leaves the current release untouched; a successful one with no
                // update clears it and closes the dialog.
                if (result.success) {
                    // A dismissed optional version stays hidden, but a required release always
                    // comes back even if its version code was dismissed.
                    release = result.release
                        ?.takeIf { result.updateAvailable && (it.isRequiredFor(BuildConfig.VERSION_CODE) || it.versionCode != dismissedVersionCode) }
                }
                delay(5 * 60 * 1000L)
            }
        }
    }

    // Returns early so no dialog is composed while there is no release.
    val item = release ?: return
    val required = item.isRequiredFor(BuildConfig.VERSION_CODE)

    AlertDialog(
        onDismissRequest = {
            if (!required) {
                dismissedVersionCode = item.versionCode
                release = null
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = !required,
            dismissOnClickOutside = !required,
        ),
        title = { Text(if (required) "请更新绘语AI" else "发现新版本") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text("当前 v1.0.173，最新 v${item.versionName}")
                Spacer(Modifier.height(12.dp))
                if (required) {
                    Text("此版本需要更新后继续使用，请下载并完成安装。更新会保留本机数据。")
                    Spacer(Modifier.height(12.dp))
                }
                if (item.changelog.isNotBlank()) {
                    Text(item.changelog)
                }
                if (message.isNotBlank()) {
                    Spacer(Modifier.height(12.dp))
                    Text(message)
                }
                TextButton(
                    onClick = {
                        runCatching {
                            // Any failure to start the view activity, such as no handler for the
                            // URL, is caught and shown as a message.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.apkUrl)))
                        }.onFailure {
                            message = "无法打开浏览器，请到 downloads.example 下载新版安装包"
                        }
                    }
                ) { Text("在浏览器中下载") }
            }
        },
        confirmButton = {
            Button(
                enabled = !downloading,
                onClick = {
                    val result = runCatching {
                        AppUpdateInstaller.downloadAndInstall(context, item)
                    }
                    if (result.isSuccess) {
                        // The button is disabled only after the download starts successfully; a
                        // thrown error leaves it enabled and shows a retry message.
                        downloading = true
                        message = "已开始下载，请在下载完成后确认安装。如未出现安装提示，可使用浏览器下载。"
                        scope.launch {
                            // Re-enables the button after 30,000 ms; this uses the composition
                            // scope, so it is cancelled if the dialog leaves composition.
                            delay(30_000)
                            downloading = false
                        }
                    }
                    result.exceptionOrNull()?.let { message = "下载未能开始，请重试或使用浏览器下载。" }
                },
            ) { Text(if (downloading) "下载中…" else "下载并安装") }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    if (required) {
                        (context as? Activity)?.finish()
                    } else {
                        // Remembering the version code stops the next poll from reopening this
                        // same optional release.
                        dismissedVersionCode = item.versionCode
                        release = null
                    }
                },
            ) { Text(if (required) "退出应用" else "稍后更新") }
        },
    )
}

/*
 * Queues the APK download and registers a receiver that waits for the completion broadcast of that
 * download only. Installation starts after the broadcast arrives, through the system installer.
 * The returned value is the DownloadManager id.
 */
package com.calsatec.data

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import androidx.core.content.ContextCompat
import com.calsatec.model.RemoteRelease

/**
 * Downloads a release's APK with the system DownloadManager into the app's external Downloads
 * folder, then opens the package installer on it once the download completes.
 */
object AppUpdateInstaller {
    private const val APK_MIME = "application/vnd.android.package-archive"

    fun downloadAndInstall(context: Context, release: RemoteRelease): Long {
        val appContext = context.applicationContext
        // A missing download service throws instead of returning an id.
        val manager = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
            ?: throw IllegalStateException("系统下载器不可用")
        val request = DownloadManager.Request(Uri.parse(release.apkUrl))
            .setTitle("下载新版本")
            .setDescription("正在下载 v${release.versionName}")
            .setMimeType(APK_MIME)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(appContext, Environment.DIRECTORY_DOWNLOADS, "calsatec-${release.versionName}.apk")
        val downloadId = manager.enqueue(request)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                // Every finished download on the device is broadcast here, so other ids are
                // ignored and the receiver stays registered until its own download completes.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != downloadId) return
                appContext.unregisterReceiver(this)
                // A null URI, as for a download that did not succeed, ends quietly with no
                // installer shown.
                val apk = manager.getUriForDownloadedFile(downloadId) ?: return
                val install = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(apk, APK_MIME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The read grant lets the installer open the content URI; a failure to start the
                // installer is swallowed.
                runCatching { appContext.startActivity(install) }
            }
        }
        ContextCompat.registerReceiver(
            appContext,
            receiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED,
        )
        return downloadId
    }
}

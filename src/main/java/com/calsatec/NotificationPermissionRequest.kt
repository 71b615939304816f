/*
 * Shows the notification permission prompt at most once, after sign-in. The in-memory flag and the
 * saved preference both block repeats.
 */
package com.calsatec

import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay

/** 登录后仅请求一次通知权限。 */
internal suspend fun requestNotificationPermission(
    activity: MainActivity,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    isAuthenticated: () -> Boolean,
    notificationPermissionRequested: () -> Boolean,
    setNotificationPermissionRequested: (Boolean) -> Unit
) {
    if (
        isAuthenticated() &&
        !notificationPermissionRequested() &&
        !activity.prefsManager.hasRequestedNotificationPermission() &&
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(activity, android.Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        // Both flags are set before the 1.2 s delay. If the coroutine is cancelled during the
        // delay, the prompt is never retried.
        setNotificationPermissionRequested(true)
        activity.prefsManager.markNotificationPermissionRequested()
        delay(1_200)
        notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
    }
}

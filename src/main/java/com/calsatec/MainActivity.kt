/*
 * Hosts the app's single activity. It draws edge to edge behind transparent system bars and
 * restarts pending chat, image, motion and video work. It also sets the saved theme and shows the
 * Compose UI. Deep links with the calsatec scheme and invite host are checked, and their token is
 * saved as a pending invitation; the invitation state fields are Compose state that the UI reads.
 * Back must be pressed twice to exit. onStart and onStop report foreground changes to
 * ChatRequestRuntime and queue an account sync when signed in.
 */
package com.calsatec

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.calsatec.data.AccountDataSyncWorker
import com.calsatec.data.AppAccountApi
import com.calsatec.data.ChatRequestRuntime
import com.calsatec.data.ChatRequestWorker
import com.calsatec.data.ImageGenerationWorker
import com.calsatec.data.MotionTransferWorker
import com.calsatec.data.PreferencesManager
import com.calsatec.data.QuickVideoBatchWorker
import com.calsatec.ui.theme.CalsaTecTheme
import com.calsatec.ui.theme.ThemeState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    companion object {
        /**
         * Lives in the companion, so it lasts for the whole process: image reference drafts are
         * cleared once per process, not on every activity recreation.
         */
        private var imageReferenceDraftsCleared = false
    }

    /**
     * Time of the last back press, from SystemClock.elapsedRealtime, used to detect a second
     * press.
     */
    private var lastExitRequestAt = 0L
    private var exitToast: Toast? = null

    /**
     * Assigned in onCreate before anything reads it; onStart guards with isInitialized.
     */
    lateinit var prefsManager: PreferencesManager
        private set

    /**
     * Bumped after every finished resolve attempt, whether it succeeded or failed, so observers
     * react even when no other value changes.
     */
    internal var invitationRevision by mutableStateOf(0)
    internal var invitationLoading by mutableStateOf(false)
    internal var invitationError by mutableStateOf("")

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this link rather than the launch
        // intent.
        setIntent(intent)
        handleInvitation(intent)
    }

    private fun handleInvitation(incoming: Intent?) {
        val data = incoming?.data ?: return
        if (incoming.action != Intent.ACTION_VIEW ||
            data.scheme != "calsatec" ||
            data.host != "invite"
        ) {
            return
        }
        // An account that is already signed in keeps its invitation relationship; the link is
        // ignored after a toast.
        if (prefsManager.getAppAccountSession() != null) {
            Toast.makeText(this, "已有账号不改变邀请关系", Toast.LENGTH_LONG).show()
            return
        }
        // While a resolve is still running, a second link is dropped rather than started in
        // parallel.
        if (invitationJob?.isActive == true) return

        val pendingToken = prefsManager.pendingInvitationToken()
        // A stored pending token wins over the link's token. For example, stored "abc" and link
        // token "xyz" resolves "abc"; the link's token is used only when nothing is stored.
        val token = pendingToken.ifBlank { data.getQueryParameter("token").orEmpty() }
        invitationLoading = true
        invitationError = ""
        invitationJob = lifecycleScope.launch {
            // Blank tokens and tokens over 2048 characters fail without a network call, but the
            // revision and loading state are still updated.
            if (token.isBlank() || token.length > 2048) {
                invitationError = "邀请链接无效，请从原邀请页重新打开 App"
                invitationRevision += 1
                invitationLoading = false
                return@launch
            }
            // On success the resolved token and its expiry are kept as the pending invitation; on
            // failure the server message is shown, with a fallback text when it is null.
            AppAccountApi.resolveInvitation(token).onSuccess { invitation ->
                prefsManager.savePendingInvitation(invitation.token, invitation.expiresAt)
            }.onFailure {
                invitationError = it.message ?: "邀请链接核验失败，请重新打开邀请页"
            }
            invitationRevision += 1
            invitationLoading = false
        }
    }

    private var invitationJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // make system bars transparent so content can draw behind them
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Display cutout modes exist from API 28; API 30 and up use ALWAYS, and API 28 to 29 use
        // SHORT_EDGES.
        if (Build.VERSION.SDK_INT >= 28) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                } else {
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
            }
        }
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // Passing false asks for light icons, which suit the dark content drawn behind the
        // transparent bars.
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = false

        // Must come before handleInvitation and the cleanup below, since both read preferences.
        prefsManager = PreferencesManager(this)
        handleInvitation(intent)
        ChatRequestWorker.recoverPending(this)
        ImageGenerationWorker.recoverPending(this)
        MotionTransferWorker.recoverPending(this)
        QuickVideoBatchWorker.recoverPending(this)
        if (!imageReferenceDraftsCleared) {
            prefsManager.clearImageReferenceDraftPaths()
            imageReferenceDraftsCleared = true
        }
        // Restore theme preference
        ThemeState.isLight = prefsManager.isLightTheme()

        // 2 秒内连按两次 Back 才真正退出，防误触；单次短 Toast 提示。
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    val now = SystemClock.elapsedRealtime()
                    // Two presses within 2000 ms exit. For example, presses at 10_000 and 11_500
                    // are 1_500 apart, so the app finishes; a press at 12_500 is 2_500 later, so
                    // it shows the toast again and restarts the window.
                    if (now - lastExitRequestAt <= 2_000L) {
                        // Cancels the hint toast so it does not linger or queue behind the exit.
                        exitToast?.cancel()
                        finish()
                    } else {
                        lastExitRequestAt = now
                        exitToast?.cancel()
                        exitToast = Toast.makeText(
                            this@MainActivity,
                            "再按一次退出应用",
                            Toast.LENGTH_SHORT
                        ).also { it.show() }
                    }
                }
            }
        )

        setContent {
            CalsaTecTheme {
                MainActivityOnCreateContent(this@MainActivity)()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        ChatRequestRuntime.onAppForegroundChanged(true)
        // An account sync is queued each time the app returns to the foreground, but only when a
        // session exists.
        if (::prefsManager.isInitialized && prefsManager.getAppAccountSession() != null) {
            AccountDataSyncWorker.enqueueOnResume(this)
        }
    }

    override fun onStop() {
        // Reports the background state before the superclass stops the activity.
        ChatRequestRuntime.onAppForegroundChanged(false)
        super.onStop()
    }

}

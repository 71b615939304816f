package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.foundation.layout.padding
import com.calsatec.data.LicenseApi
import com.calsatec.data.CapabilityRepository
import androidx.compose.material3.Button
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import com.calsatec.data.PreferencesManager
import com.calsatec.model.RemoteContentItem
import com.calsatec.data.RemoteContentRepository
import com.calsatec.data.RemoteReleaseRepository
import com.calsatec.model.RemoteRelease
import com.calsatec.ui.theme.darkBackground2
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary

/**
 * The settings tab: the embedded account page (SettingsCreditsDialog with AccountBodyContent as its
 * body) and the service dialogs its menu opens through onService.
 */
@Composable
fun SettingsScreen(
    prefsManager: PreferencesManager,
    onChatChannelChanged: () -> Unit,
    onImageChannelChanged: () -> Unit,
    onLogout: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val contentRepository = remember(context) { RemoteContentRepository.get(context) }
    val showAnnouncement = remember { mutableStateOf(false) }
    val showAgentApplication = remember { mutableStateOf(false) }
    val showTutorial = remember { mutableStateOf(false) }
    val showFeedback = remember { mutableStateOf(false) }
    val showAboutDialog = remember { mutableStateOf(false) }
    val showLegalAgreement = remember { mutableStateOf(false) }
    val showCacheDialog = remember { mutableStateOf(false) }
    val showRemoteContent = remember { mutableStateOf(false) }
    val showUpdate = remember { mutableStateOf(false) }
    val showActivationStatus = remember { mutableStateOf(false) }
    val showApiConfig = remember { mutableStateOf(false) }
    val showCapabilityLibrary = remember { mutableStateOf(false) }
    val showVideoApiConfig = remember { mutableStateOf(false) }

    // Switching account (the icon beside 我的) leaves for the login page like signing out.
    SettingsCreditsDialog(prefsManager, onDismiss = onLogout, onLogout = onLogout, embedded = true, onService = { key ->
        when (key) {
            "公告" -> SettingsScreenShowAnnouncement(showAnnouncement)()
            "代理" -> SettingsScreenShowAgentApplication(showAgentApplication)()
            "缓存" -> ShowCacheDialogAction(showCacheDialog)()
            "教程" -> SettingsScreenShowTutorial(showTutorial)()
            "反馈" -> ShowFeedbackAction(showFeedback)()
            "关于" -> ShowAboutDialogAction(showAboutDialog)()
            "协议" -> ShowLegalAgreementAction(showLegalAgreement)()
            "服务" -> showRemoteContent.value = true
            "授权" -> SettingsScreenShowActivationStatus(showActivationStatus)()
            "图片与对话服务" -> SettingsScreenShowApiConfig(showApiConfig)()
            "统一模型能力库" -> SettingsScreenShowCapabilityLibrary(showCapabilityLibrary)()
            "视频与音频服务" -> SettingsScreenShowVideoApiConfig(showVideoApiConfig)()
        }
    })

    if (showAnnouncement.value) {
        val item = contentRepository.latestAnnouncement()
        if (item != null) {
            RemoteAnnouncementDialog(item, onDismiss = { showAnnouncement.value = false }, onConfirm = {
                prefsManager.muteAnnouncementToday(item.id, item.version, item.updatedAt)
                showAnnouncement.value = false
            })
        } else SettingsContentDialog("应用公告", null) { showAnnouncement.value = false }
    }
    if (showAgentApplication.value) SettingsContentDialog("申请代理", contentRepository.latestContent("agent")) { showAgentApplication.value = false }
    if (showFeedback.value) SettingsContentDialog("问题反馈", contentRepository.latestContent("feedback")) { showFeedback.value = false }
    if (showLegalAgreement.value) LegalAgreementDialog(requireAcceptance = false, onAccept = { showLegalAgreement.value = false }, onDecline = { showLegalAgreement.value = false })
    if (showTutorial.value) SettingsDialogCard({ showTutorial.value = false }) { TutorialDialogContent(contentRepository.latestContent("tutorial")) { showTutorial.value = false }(this) }
    if (showCacheDialog.value) SettingsDialogCard({ showCacheDialog.value = false }) {
        CacheDialogContent({ showCacheDialog.value = false }, prefsManager, onClearImages = onImageChannelChanged, onClearChat = {
            prefsManager.clearChatConversations()
            onChatChannelChanged()
        })
    }
    if (showAboutDialog.value) SettingsDialogCard({ showAboutDialog.value = false }) {
        AboutDialogContent(SettingsScreenNoOp1, { showAboutDialog.value = false; showUpdate.value = true }, contentRepository.latestContent("about")) { showAboutDialog.value = false }
    }
    if (showUpdate.value) {
        val message = remember { mutableStateOf("") }
        val release = remember { mutableStateOf<RemoteRelease?>(null) }
        val checking = remember { mutableStateOf(false) }
        val downloading = remember { mutableStateOf(false) }
        SettingsDialogCard({ showUpdate.value = false }) {
            AppUpdateDialogContent(context, scope, RemoteReleaseRepository.get(context), prefsManager, message.value, release.value, checking.value, downloading.value, { message.value = it }, { release.value = it }, { downloading.value = it }, { checking.value = it }) { showUpdate.value = false }
        }
    }
    if (showApiConfig.value) ApiConfigDialog(prefsManager) {
        showApiConfig.value = false
        onImageChannelChanged()
        onChatChannelChanged()
    }
    if (showVideoApiConfig.value) VideoApiConfigDialog(prefsManager) { showVideoApiConfig.value = false }
    if (showCapabilityLibrary.value) SettingsDialogCard({ showCapabilityLibrary.value = false }) { CapabilityLibraryContent(scope) { showCapabilityLibrary.value = false } }
    if (showActivationStatus.value) ActivationStatusDialog(prefsManager) { showActivationStatus.value = false }
    if (showRemoteContent.value) {
        val url = remember { mutableStateOf(prefsManager.getRemoteContentUrl()) }
        val message = remember { mutableStateOf("") }
        val testing = remember { mutableStateOf(false) }
        SettingsDialogCard({ showRemoteContent.value = false }) {
            RemoteContentConfigDialogContent(url, message, testing, scope, contentRepository, prefsManager) { showRemoteContent.value = false }(this)
        }
    }
}

/**
 * 授权状态: the device's licence while its stored receipt verifies (ActivationCardContent, with an upgrade
 * through ActivationScreen), otherwise ActivationScreen to activate a code, start a trial or buy one.
 */
@Composable
private fun ActivationStatusDialog(prefsManager: PreferencesManager, onDismiss: () -> Unit) {
    val upgrade = remember { mutableStateOf(false) }
    val activated = remember(upgrade.value) { LicenseApi.isDeviceActivated(prefsManager, prefsManager.getDeviceId()) }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        if (!activated || upgrade.value) {
            ActivationScreen(prefsManager, isUpgrade = activated, onActivationSuccess = onDismiss, onSkip = { upgrade.value = false })
        } else {
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
            val expiry = prefsManager.prefs.getLong("activation_expiry", 0L)
            Surface(shape = RoundedCornerShape(20.dp), color = darkBackground2, modifier = Modifier.padding(24.dp)) {
                Column(Modifier.fillMaxWidth()) {
                    ActivationCardContent(
                        deviceId = prefsManager.getDeviceId(),
                        isPermanent = expiry <= 0L,
                        isTrial = false,
                        authorizationDays = prefsManager.prefs.getInt("activation_days", 0),
                        authorizationMonths = prefsManager.prefs.getInt("activation_months", 0),
                        activationDate = format.format(Date(prefsManager.prefs.getLong("activation_time", 0L))),
                        expiryDate = if (expiry <= 0L) "永久" else format.format(Date(expiry)),
                    )
                    TextButton(onClick = { upgrade.value = true }, modifier = Modifier.fillMaxWidth()) { Text("升级授权") }
                }
            }
        }
    }
}

/** 统一模型能力库: the active video capability manifest, refreshed from the capability URL or rolled back. */
@Composable
private fun CapabilityLibraryContent(scope: CoroutineScope, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val repository = remember(context) { CapabilityRepository.get(context) }
    val version = remember { mutableIntStateOf(repository.activeVersion()) }
    val source = remember { mutableStateOf(capabilitySourceLabel(repository.activeSource())) }
    val message = remember { mutableStateOf("") }
    val updating = remember { mutableStateOf(false) }
    Column(Modifier.padding(20.dp)) {
        Text("统一模型能力库", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("当前版本：v${version.intValue} · ${source.value}", color = textSecondary, fontSize = 13.sp, modifier = Modifier.padding(vertical = 10.dp))
        if (message.value.isNotBlank()) Text(message.value, color = textSecondary, fontSize = 12.sp)
        Button(onClick = capabilityRefreshAction(scope, updating, message, repository, version, source), enabled = !updating.value, modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) { CapabilityRefreshLabel(updating) }
        TextButton(onClick = rollbackCapabilityAction(repository, version, source, message), enabled = !updating.value, modifier = Modifier.fillMaxWidth()) { Text("回退到上一版本") }
        TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("关闭") }
    }
}

/** A dialog card that holds one of the settings dialog bodies. */
@Composable
private fun SettingsDialogCard(onDismiss: () -> Unit, content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(20.dp), color = darkBackground2) {
            Column(Modifier.fillMaxWidth(), content = content)
        }
    }
}

/** Shows a content item of the remote bundle, or says that none is published. */
@Composable
private fun SettingsContentDialog(title: String, item: RemoteContentItem?, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = darkBackground2,
        title = { Text(item?.title?.takeIf { it.isNotBlank() } ?: title, color = textPrimary) },
        text = { Text(item?.body?.takeIf { it.isNotBlank() } ?: "暂无${title}内容", color = textSecondary, modifier = Modifier.verticalScroll(rememberScrollState())) },
        confirmButton = { TextButton(onClick = onDismiss) { Text("知道了") } },
    )
}

package com.calsatec.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.calsatec.data.AppAccountApi
import com.calsatec.data.AppAccountSession
import com.calsatec.data.BillingDisplay
import com.calsatec.data.PreferencesManager
import com.calsatec.data.RechargeConfig
import com.calsatec.data.UnifiedAppApi
import com.calsatec.ui.theme.accentGreen
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun readSession(state: MutableState<AppAccountSession?>) = state.value

private fun readLedger(state: MutableState<JSONObject?>) = state.value

private fun readProfile(state: MutableState<JSONObject?>) = state.value

private fun readRecharge(state: MutableState<RechargeConfig?>) = state.value

private fun readLoading(state: MutableState<Boolean>) = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readError(state: MutableState<String>) = state.value

private fun readMessage(state: MutableState<String>) = state.value

private fun readHidden(state: MutableState<Boolean>) = state.value

private fun setHidden(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCurrency(state: MutableState<String>) = state.value

private fun readExpanded(state: MutableState<Boolean>) = state.value

private fun setExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDetailsShown(state: MutableState<Boolean>) = state.value

private fun setDetailsShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readKeyword(state: MutableState<String>) = state.value

private fun readDraft(state: MutableState<JSONObject?>) = state.value

private fun readHistory(state: MutableState<List<JSONObject>?>) = state.value

private fun readSelected(state: MutableState<JSONObject?>) = state.value

private fun readTabIndex(state: MutableIntState) = state.intValue

private fun readFilter(state: MutableState<String>) = state.value

private fun readSort(state: MutableState<String>) = state.value

private fun readLastSync(state: MutableState<String>) = state.value

private fun copyToClipboard(context: Context, text: String) {
    context.getSystemService(ClipboardManager::class.java)
        ?.setPrimaryClip(ClipData.newPlainText("绘语AI", text))
    // The toast appears even when no clipboard service is returned.
    Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
}

private fun displayAmount(hidden: MutableState<Boolean>, value: Double) = if (readHidden(hidden)) "••••" else BillingDisplay.amount(value)

private fun saveProfile(prefs: PreferencesManager, profile: MutableState<JSONObject?>, session: MutableState<AppAccountSession?>, value: JSONObject) {
    setProfile(profile, value)
    AppAccountApi.current(prefs)?.let { current ->
        val user = current.user
        // Copies displayName and credits from the profile into the stored user; missing keys give
        // an empty name and NaN credits.
        setSession(session, prefs.updateAppAccountUser(current.user.id, user.copy(
            displayName = value.optString("displayName"),
            credits = value.optDouble("credits"),
        )))
    }
}

private fun refresh(scope: CoroutineScope, loading: MutableState<Boolean>, prefs: PreferencesManager, error: MutableState<String>, ledger: MutableState<JSONObject?>, lastSync: MutableState<String>, profile: MutableState<JSONObject?>, session: MutableState<AppAccountSession?>, recharge: MutableState<RechargeConfig?>) {
    // Skips the call while a refresh is still marked as loading, so repeated taps do not start
    // overlapping syncs.
    if (readLoading(loading)) return
    scope.launch {
        setLoading(loading, true)
        // Clears the old error first; the recharge step below only writes an error when this is
        // still blank, so a ledger failure message takes priority.
        setError(error, "")
        UnifiedAppApi.creditLedger(prefs)
            .onSuccess {
                setLedger(ledger, it)
                // The sync time changes only when the ledger loads, shown as hours and minutes in
                // the device locale.
                setLastSync(lastSync, SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date()))
            }
            .onFailure { setError(error, it.message ?: "余额同步失败") }
        // A failed profile request is ignored, leaving the previous profile and session in place.
        UnifiedAppApi.accountRequest(prefs, "/api/v1/me")
            .onSuccess { saveProfile(prefs, profile, session, it) }
        UnifiedAppApi.rechargeConfig(prefs)
            .onSuccess { setRecharge(recharge, it) }
            .onFailure {
                // A failed config load disables recharge rather than keeping an older config.
                setRecharge(recharge, RechargeConfig(enabled = false))
                if (readError(error).isBlank()) setError(error, it.message ?: "充值配置读取失败")
            }
        // Re-reads the stored account so the session picks up the user data saved by saveProfile.
        setSession(session, AppAccountApi.current(prefs))
        setLoading(loading, false)
    }
}

@Composable
private fun AccountAvatar(url: String?, prefs: PreferencesManager, name: String) {
    val context = LocalContext.current
    // A literal "null" string is treated the same as a missing avatar.
    if (url.isNullOrBlank() || url == "null") {
        Box(
            Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)).background(accentGreen.copy(alpha = 0.15f)),
            Alignment.Center,
        ) {
            // Shows the first character of the name, or "绘" when the name is blank.
            Text((name.take(1).ifBlank { "绘" }), color = accentGreen, fontSize = 22.sp)
        }
    } else {
        // The url is appended to the content base with its trailing slashes trimmed, so "base/"
        // plus "/a.png" gives "base/a.png".
        AsyncImage(
            model = ImageRequest.Builder(context).data(prefs.getRemoteContentUrl().trimEnd('/') + url).build(),
            contentDescription = "头像",
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)),
        )
    }
}

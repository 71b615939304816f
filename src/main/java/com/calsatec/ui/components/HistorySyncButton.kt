/*
 * Shows a compact text button that starts a website history sync for the signed-in account and
 * shows progress until that work ends. A click reads the user id from the saved session and, if
 * there is one, stores the id of the work returned by AccountDataSyncWorker.syncHistoryNow as a
 * string in saveable state. A LaunchedEffect keyed on that string watches WorkManager until the
 * work is finished, calls onSynced only on success, shows a toast and then clears the id. A blank
 * id means idle: the button is enabled and shows the refresh icon, while a non-blank id disables
 * it and shows a spinner.
 */
package com.calsatec.ui.components

import android.widget.Toast
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.calsatec.data.AccountDataSyncWorker
import com.calsatec.data.PreferencesManager
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first

@Composable
fun HistorySyncButton(
    kind: String,
    color: Color,
    onSynced: suspend () -> Unit
) {
    val context = LocalContext.current
    // The effect can run for a long time, so it reads the latest onSynced lambda through this
    // instead of restarting when the caller passes a new one.
    val currentOnSynced by rememberUpdatedState(onSynced)
    // Kept as a string so it survives recreation and the effect resumes waiting on the same work;
    // keying on kind resets it to idle when kind changes.
    var workId by rememberSaveable(kind) { mutableStateOf("") }
    LaunchedEffect(workId) {
        // The effect also reruns after the finally block clears the id, and it stops here then.
        if (workId.isBlank()) return@LaunchedEffect
        try {
            // Wait until the sync work reaches a finished state
            val info = WorkManager.getInstance(context)
                .getWorkInfoByIdFlow(UUID.fromString(workId))
                .first { it != null && it.state.isFinished } ?: return@LaunchedEffect
            // onSynced is awaited before the toast; if it throws, the generic catch shows that
            // exception's message instead.
            if (info.state == WorkInfo.State.SUCCEEDED) currentOnSynced()
            Toast.makeText(context, info.outputData.getString("history_sync_message") ?: "同步未完成，请重试", Toast.LENGTH_LONG).show()
        } catch (cause: CancellationException) {
            // Rethrown so that leaving composition, or a new workId, cancels the wait quietly
            // without an error toast.
            throw cause
        } catch (cause: Exception) {
            Toast.makeText(context, cause.message ?: "同步失败，请重试", Toast.LENGTH_LONG).show()
        } finally {
            // Runs on success, failure and cancellation, so the button never stays disabled after
            // the wait ends.
            workId = ""
        }
    }
    TextButton(
        enabled = workId.isBlank(),
        colors = ButtonDefaults.textButtonColors(
            contentColor = color,
            disabledContentColor = color.copy(alpha = 0.7f)
        ),
        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
        onClick = {
            val userId = PreferencesManager(context).getAppAccountSession()?.user?.id.orEmpty()
            if (userId.isBlank()) {
                Toast.makeText(context, "请先登录账号后同步网站历史", Toast.LENGTH_LONG).show()
            } else {
                // The returned UUID becomes the effect key, which starts the wait and disables the
                // button in the same step.
                workId = AccountDataSyncWorker.syncHistoryNow(context, kind, userId).toString()
            }
        }
    ) {
        if (workId.isBlank()) Icon(Icons.Default.Refresh, "同步网站生成历史", Modifier.size(16.dp)) else {
            CircularProgressIndicator(Modifier.size(14.dp), color = color, strokeWidth = 2.dp)
        }
        Spacer(Modifier.width(3.dp))
        Text(if (workId.isBlank()) "同步" else "同步中", fontSize = 12.sp, maxLines = 1)
    }
}

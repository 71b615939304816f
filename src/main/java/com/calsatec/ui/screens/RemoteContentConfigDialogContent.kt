/*
 * Builds the body of a dialog for setting a remote content address. The dialog has an editable
 * field, a status line, a test button and a save button. The field text, the status message and
 * the testing flag live in MutableState holders owned by the caller, so each write here recomposes
 * wherever they are read. Testing runs on the supplied coroutine scope: it raises the flag, asks
 * the repository to check the address, and on success replaces the field with the repository's
 * normalized URL. Saving stores the trimmed field text in preferences and then dismisses, whether
 * or not a test has run.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calsatec.data.PreferencesManager
import com.calsatec.data.RemoteContentRepository
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.inputBackground
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary
import com.calsatec.ui.theme.textTertiary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own. All mutable values come from the caller, so a new instance built on
 * each composition still shows the same input and status.
 */
class RemoteContentConfigDialogContent(
    private val url: MutableState<String>,
    private val message: MutableState<String>,
    private val testing: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val repository: RemoteContentRepository,
    private val prefsManager: PreferencesManager,
    private val onDismiss: () -> Unit,
) {
    /**
     * The operator lets an instance be called like a composable function, with the column scope
     * passed in as an argument.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("远程内容服务", color = textPrimary, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("支持服务器 Base URL 或完整 HTTPS JSON 地址", color = textTertiary, fontSize = 12.sp)
            Spacer(Modifier.height(14.dp))
            OutlinedTextField(
                value = url.value,
                onValueChange = { url.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("远程内容地址") },
                placeholder = { Text("https://") },
                singleLine = false,
                maxLines = 3,
                minLines = 2,
                colors = TextFieldDefaults.colors(
                    focusedTextColor = textPrimary,
                    unfocusedTextColor = textPrimary,
                    focusedContainerColor = inputBackground,
                    unfocusedContainerColor = inputBackground,
                    focusedIndicatorColor = purple700,
                    unfocusedIndicatorColor = cardBorder,
                )
            )
            // The status line appears only when the message has non-whitespace text. It turns
            // green when the text contains the success or update keyword, and the progress and
            // failure texts contain neither, so they stay in the secondary colour.
            if (message.value.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    message.value,
                    color = if (message.value.contains("成功") || message.value.contains("更新")) accentGreen else textSecondary,
                    fontSize = 12.sp
                )
            }
            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Disabled while a test is running or the field is blank, which prevents
                // overlapping tests. The flag is cleared only after the message and URL are
                // written, so the button comes back with the result already shown. On success the
                // user's text is replaced by result.normalizedUrl, and a null detected type is
                // shown as JSON. On failure a null error message falls back to a generic retry
                // prompt.
                OutlinedButton(
                    onClick = {
                        coroutineScope.launch {
                            testing.value = true
                            message.value = "正在测试连接..."
                            val result = repository.testConnectivity(url.value)
                            message.value = if (result.ok) {
                                url.value = result.normalizedUrl
                                "连接成功，已识别为 ${result.detectedType ?: "JSON"}，可直接保存"
                            } else {
                                result.errorMessage ?: "连接异常，请稍后重试"
                            }
                            testing.value = false
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !testing.value && url.value.isNotBlank(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = textSecondary),
                    border = BorderStroke(1.dp, cardBorder)
                ) {
                    Text(if (testing.value) "测试中..." else "测试连接")
                }
                // Always enabled, even when the field is blank or a test is running. The stored
                // value is trimmed, but the test sends the untrimmed field text.
                Button(
                    onClick = {
                        prefsManager.setRemoteContentUrl(url.value.trim())
                        onDismiss()
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = purple700)
                ) {
                    Text("保存")
                }
            }
        }
    }
}

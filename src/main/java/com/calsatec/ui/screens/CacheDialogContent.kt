/*
 * Shows the cache-management dialog body: a title, two buttons that each clear one kind of stored
 * record, and a cancel button. Each clearing button runs its own clearing work and then closes the
 * dialog through onDismiss, so both actions are one tap.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.data.PreferencesManager
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary

@Composable fun ColumnScope.CacheDialogContent(
    onDismiss: () -> Unit, prefsManager: PreferencesManager,
    onClearImages: () -> Unit, onClearChat: () -> Unit
) {
    Column(Modifier.padding(24.dp)) {
        Text("🗑️ 缓存管理", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = textPrimary)
        Spacer(Modifier.height(16.dp))
        // Clears the stored history through prefsManager first, then lets the caller update its
        // image state via onClearImages, and closes the dialog last.
        CacheOption("🖼️", "清除生成历史", "删除所有生成的图片记录和本地文件") { prefsManager.clearGenerationHistory(); onClearImages(); onDismiss() }
        Spacer(Modifier.height(8.dp))
        // Unlike the image option, this one does not touch prefsManager, so all chat clearing must
        // happen inside onClearChat.
        CacheOption("💬", "清除对话记录", "删除所有聊天历史") { onClearChat(); onDismiss() }
        Spacer(Modifier.height(16.dp))
        // Cancel only closes the dialog; nothing is cleared.
        OutlinedButton(onClick = onDismiss, Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.outlinedButtonColors(contentColor = textSecondary), border = BorderStroke(1.dp, cardBorder)) { Text("取消") }
    }
}

/** One clearable record kind: emoji, title and what it removes; a tap runs [onClick]. */
@Composable
private fun CacheOption(icon: String, title: String, description: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), border = BorderStroke(1.dp, cardBorder)) {
        Text(icon, fontSize = 20.sp)
        // The weight lets the text take the width left after the icon, so long descriptions wrap
        // inside the button.
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(title, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(description, color = textSecondary, fontSize = 12.sp)
        }
    }
}

/*
 * Builds the body of the about dialog: an icon badge, the app title and version, an update-check
 * button, a description and a close button, stacked in one centered column. The title and version
 * texts both send taps to onHiddenEntryTap, so the caller decides what those taps do. The
 * description uses remoteContent's body when it is non-blank and falls back to a built-in text
 * otherwise. A content-version line appears only when the remote version is non-blank. The
 * function keeps no state of its own, and each action is a callback supplied by the caller.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.model.RemoteContentItem
import com.calsatec.ui.theme.CardBorder
import com.calsatec.ui.theme.Purple700
import com.calsatec.ui.theme.Purple800
import com.calsatec.ui.theme.TextPrimary
import com.calsatec.ui.theme.TextSecondary
import com.calsatec.ui.theme.TextTertiary

/**
 * As a ColumnScope extension it can only be called from inside a Column, but it still lays its
 * content out in its own padded, centered Column.
 */
@Composable
internal fun ColumnScope.AboutDialogContent(
    onHiddenEntryTap: () -> Unit,
    onCheckUpdate: () -> Unit,
    remoteContent: RemoteContentItem?,
    onDismiss: () -> Unit,
) {
    // The 24dp padding applies on every side, and the horizontal alignment centers each child,
    // including the full-width buttons' content.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.padding(24.dp)
    ) {
        // App icon
        Box(
            modifier = Modifier.size(80.dp).clip(RoundedCornerShape(20.dp)).background(
                brush = Brush.linearGradient(
                    colors = listOf(Purple700, Purple800),
                )
            ),
            contentAlignment = Alignment.Center,
        ) {
            // The emoji is centered in an 80dp square with 20dp rounded corners, which is filled
            // with a linear gradient from Purple700 to Purple800.
            Text(
                text = "🎨", fontSize = 40.sp
            )
        }

        Spacer(Modifier.height(16.dp))

        // The title and the version text below it share the same click callback, so a tap on
        // either one reaches onHiddenEntryTap; any counting of taps happens in the caller.
        Text(
            text = "绘语AI",
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            color = TextPrimary,
            modifier = Modifier.clickable(onClick = onHiddenEntryTap),
        )
        Text(
            text = "v1.0.173",
            fontSize = 14.sp,
            color = TextTertiary,
            modifier = Modifier.clickable(onClick = onHiddenEntryTap),
        )

        Spacer(Modifier.height(16.dp))

        // This button is full width and 44dp high with a 1dp CardBorder outline, and it only calls
        // onCheckUpdate, so the check itself and its result belong to the caller.
        OutlinedButton(
            onClick = onCheckUpdate,
            modifier = Modifier.fillMaxWidth().height(44.dp),
            shape = RoundedCornerShape(12.dp),
            border = BorderStroke(1.dp, CardBorder),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = TextSecondary),
        ) {
            Icon(
                Icons.Outlined.SystemUpdate, null, Modifier.size(18.dp)
            )
            Spacer(Modifier.width(8.dp))
            Text("检查更新")
        }

        Spacer(Modifier.height(10.dp))

        // A blank body counts as absent: if remoteContent is null, its body is null, or the body
        // is whitespace only, the built-in description is shown instead.
        Text(
            text = remoteContent?.body?.takeIf { it.isNotBlank() }
                ?: "面向移动端创作的多模型AI工具，集智能对话、图片生成与反推、视频生成、动作迁移和AI短剧制作于一体。支持接入不同云端服务，并通过模型分类、能力适配和任务恢复降低使用门槛。",
            fontSize = 14.sp,
            color = TextSecondary,
            textAlign = TextAlign.Center,
            lineHeight = 22.sp,
        )
        // The 8dp spacer and the version line are emitted together only for a non-blank version,
        // so without one the gap below the description is just the 20dp spacer.
        remoteContent?.version?.takeIf { it.isNotBlank() }?.let { version ->
            Spacer(Modifier.height(8.dp))
            Text(
                text = "内容版本 $version",
                fontSize = 11.sp,
                color = TextTertiary,
            )
        }

        Spacer(Modifier.height(20.dp))

        // With a transparent container and zero content padding, this button reads as a
        // text-styled close action, and it does nothing but call onDismiss.
        Button(
            onClick = onDismiss,
            modifier = Modifier.fillMaxWidth().height(44.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
            contentPadding = PaddingValues(0.dp),
        ) {
            Text(
                text = "关闭",
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

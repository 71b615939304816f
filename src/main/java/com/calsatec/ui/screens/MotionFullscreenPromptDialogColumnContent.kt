/*
 * Lays out the inside of the prompt dialog as a vertical stack: a bold title, an outlined text
 * field that takes all leftover height, and a row with cancel and confirm buttons. The text field
 * is controlled. It shows the text passed in and reports each edit through onTextChange, so the
 * visible value changes only when the caller supplies new text. Cancel calls onDismiss and confirm
 * calls onConfirm. Neither button touches the text, so keeping or dropping the edit is up to the
 * caller.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke

import com.calsatec.ui.theme.CardBackground
import com.calsatec.ui.theme.CardBorder
import com.calsatec.ui.theme.Purple700
import com.calsatec.ui.theme.TextPrimary
import com.calsatec.ui.theme.TextSecondary
import com.calsatec.ui.theme.TextTertiary

// Card body of the fullscreen prompt dialog: title, prompt editor and the two action buttons
internal class MotionFullscreenPromptDialogColumnContent(
    private val title: String,
    private val text: String,
    private val onTextChange: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val onConfirm: () -> Unit
) : @Composable (ColumnScope) -> Unit {

    /**
     * The weight modifiers below resolve against the Column and Row created here, not against the
     * scope parameter.
     */
    @Composable
    override fun invoke(scope: ColumnScope) {
        // fillMaxSize takes the card's bounded height, which gives the weighted text field a
        // finite space to claim. The 16dp padding then applies on every side.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp)
        ) {
            // 标题
            Text(
                title,
                color = TextPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )

            // The field's weight(1f) is measured after the unweighted title, spacers and button
            // row, so its height is whatever they leave. Because maxLines is unbounded, the line
            // count does not set that height.
            Spacer(modifier = Modifier.height(12.dp))

            // 提示词输入框（占满剩余空间）
            OutlinedTextField(
                value = text,
                onValueChange = onTextChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                placeholder = { Text("输入提示词...", color = TextTertiary, fontSize = 14.sp) },
                maxLines = Int.MAX_VALUE,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = TextPrimary,
                    unfocusedTextColor = TextPrimary,
                    focusedBorderColor = Purple700,
                    unfocusedBorderColor = CardBorder,
                    focusedContainerColor = CardBackground,
                    unfocusedContainerColor = CardBackground,
                    cursorColor = Purple700
                )
            )

            // Each button has weight(1f), so the two split the row's width evenly after the 10dp
            // gap. For example, a 300dp row gives each button 145dp.
            Spacer(modifier = Modifier.height(12.dp))

            // 底部按钮区域
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // 取消按钮
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = TextSecondary),
                    border = BorderStroke(1.dp, CardBorder)
                ) { Text("取消") }

                // 确定按钮
                Button(
                    onClick = onConfirm,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Purple700)
                ) { Text("确定") }
            }
        }
    }
}

/*
 * Lays out a full-size prompt editor with a bold title, a text field stretched over the leftover
 * height, and a full-width confirm button. The shown text comes only from the constructor, and
 * each edit is passed to onTextChange. Nothing here keeps state, so typed characters appear only
 * once the caller renders this again with the new text. The button just calls onConfirm, with no
 * checks on the text.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calsatec.ui.theme.inputBackground
import com.calsatec.ui.theme.inputBorder
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.textPrimary

/**
 * 全屏提示词编辑对话框内容
 */
internal class FullscreenPromptDialogContent(
    private val title: String,
    private val text: String,
    private val onTextChange: (String) -> Unit,
    private val onConfirm: () -> Unit
) {
    /**
     * Declared on ColumnScope so it can only be called inside a Column; the weight used below
     * comes from the inner Column's own scope, not this receiver.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                color = textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )

            // Two 16dp spacers in a row leave a 32dp gap between the title and the field.
            Spacer(modifier = Modifier.height(16.dp))

            Spacer(modifier = Modifier.height(16.dp))

            // weight(1f) gives the field all the height not taken by the title, the spacers and
            // the 48dp button, so it grows and shrinks with the dialog.
            OutlinedTextField(
                value = text,
                onValueChange = onTextChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                placeholder = { Text("输入描述生成提示词") },
                shape = RoundedCornerShape(12.dp),
                colors = TextFieldDefaults.colors(
                    focusedTextColor = textPrimary,
                    unfocusedTextColor = textPrimary,
                    focusedContainerColor = inputBackground,
                    unfocusedContainerColor = inputBackground,
                    cursorColor = purple700,
                    focusedIndicatorColor = purple700,
                    unfocusedIndicatorColor = inputBorder
                )
            )

            Spacer(modifier = Modifier.height(16.dp))

            // The container is transparent and the content padding is zero, so the white label
            // sits directly on whatever lies behind the button.
            Button(
                onClick = onConfirm,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent
                ),
                contentPadding = PaddingValues(0.dp)
            ) {
                Text(
                    text = "确认",
                    color = Color.White,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

/*
 * Lays out the full-screen text editor for audio input as a padded column: a bold title, a text
 * field that grows to fill the spare height, and a full-width confirm button. The field holds no
 * state of its own: it shows `text` and reports each edit through `onTextChange`, so the caller
 * must write the new value back for typing to appear. Confirming only calls `onConfirm`;
 * dismissing the dialog is up to the caller.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.inputBackground
import com.calsatec.ui.theme.inputBorder
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary

@Composable
internal fun ColumnScope.AudioFullscreenTextDialogContent(
    text: String,
    onTextChange: (String) -> Unit,
    onConfirm: () -> Unit
) {
    // This inner Column fills the space it is given, so the weighted field below has a fixed
    // height to share out.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "文本内容",
            color = textPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(16.dp))
        // The field is controlled: without the caller feeding `onTextChange` back into `text`,
        // each keystroke would be lost on the next recomposition.
        OutlinedTextField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            placeholder = { Text("输入要转语音的文字...", color = textSecondary) },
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
        Spacer(Modifier.height(16.dp))
        // The button's 12dp corners match the text field's shape, and its container uses the same
        // purple700 as the field's focus accent.
        Button(onClick = onConfirm, modifier = Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = purple700)) { Text("确定") }
    }
}

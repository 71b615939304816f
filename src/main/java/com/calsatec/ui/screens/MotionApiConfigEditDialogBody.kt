/*
 * Draws the footer of the config edit dialog as a composable function object: an optional error
 * line, a divider, then a row with dismiss and save buttons. Every form value arrives as a
 * MutableState owned by the caller. The dismiss button calls onDismiss directly. The save button
 * passes onSave, existingConfig and the state holders themselves, not their current values, to
 * SaveClick.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.model.MotionApiConfig
import com.calsatec.ui.theme.accentBlue
import com.calsatec.ui.theme.accentRed
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.textSecondary

/**
 * existingConfig may be null. name, baseUrl, apiKey, provider, selectedModel and modelList are
 * never drawn here; they are only forwarded to the save handler.
 */
private class MotionApiConfigEditDialogBody(val errorMsg: MutableState<String>, val onDismiss: () -> Unit, val onSave: (MotionApiConfig) -> Unit, val existingConfig: MotionApiConfig?, val name: MutableState<String>, val baseUrl: MutableState<String>, val apiKey: MutableState<String>, val provider: MutableState<String>, val selectedModel: MutableState<String>, val modelList: MutableState<List<String>>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The error line appears only while errorMsg holds non-whitespace text, so an empty or
            // blank message takes no space. Reading errorMsg.value here recomposes the body when
            // the message changes.
            if (errorMsg.value.isNotBlank()) Text(
                errorMsg.value,
                color = accentRed,
                fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
            )
            Divider(thickness = 1.dp, color = cardBorder)
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Both buttons have weight 1f in a row spaced 12dp, so each gets half of the
                // remaining width.
                OutlinedButton(onDismiss, modifier = Modifier.weight(1f).height(48.dp), shape = RoundedCornerShape(12.dp), border = BorderStroke(1.dp, cardBorder), colors = ButtonDefaults.outlinedButtonColors(contentColor = textSecondary)) { Text("取消") }
                // The transparent container and zero content padding let the gradient Box below
                // fill the whole button instead of sitting inside the default padding.
                Button(SaveClick(onSave, existingConfig, name, baseUrl, apiKey, errorMsg, provider, selectedModel, modelList), modifier = Modifier.weight(1f).height(48.dp), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent), contentPadding = PaddingValues(0.dp)) {
                    // Clipping to the same 12dp shape before drawing the background keeps the
                    // gradient's corners inside the button's rounded outline.
                    Box(Modifier.fillMaxSize().clip(RoundedCornerShape(12.dp)).background(Brush.linearGradient(listOf(accentBlue, accentRed))), contentAlignment = Alignment.Center) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // An Unspecified tint leaves the icon untinted, while the text's
                            // Unspecified color falls back to the button's content color.
                            Icon(Icons.Default.Save, null, tint = Color.Unspecified, modifier = Modifier.padding(end = 6.dp))
                            Text("保存", color = Color.Unspecified, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}

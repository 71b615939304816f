/*
 * Draws the footer of a dialog: an optional status message, a divider, then a row with a cancel
 * button and a save button. All state comes in as MutableState holders owned by the caller. This
 * class only reads the error text and passes every other holder on unchanged. Cancel calls
 * onDismiss directly. Save runs a SaveApiConfigAction built from the form holders plus onSave,
 * existingConfig and defaultType.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.model.ApiConfig
import com.calsatec.model.DiscoveredModelInfo
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.accentRed
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.textSecondary

/**
 * A callable holder: build it with the dialog state, then call it with no arguments inside a
 * composition, because invoke takes everything from the constructor.
 */
internal class AddApiDialogActions
    (
    private val errorMessage: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val onSave: (ApiConfig) -> Unit,
    private val existingConfig: ApiConfig?,
    private val defaultType: String,
    private val name: MutableState<String>,
    private val baseUrl: MutableState<String>,
    private val apiKey: MutableState<String>,
    private val protocol: MutableState<String>,
    private val modelList: MutableState<List<String>>,
    private val selectedModel: MutableState<String>,
    private val modelDetails: MutableState<List<DiscoveredModelInfo>>
) {
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.fillMaxWidth()) {
            // 错误提示
            if (readErrorMessage(errorMessage).isNotEmpty()) {
                Text(
                    text = readErrorMessage(errorMessage),
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
                    color = if (readErrorMessage(errorMessage).startsWith("✅")) accentGreen else accentRed,
                    fontSize = 12.sp,
                    lineHeight = 17.sp
                )
            }

            Divider(thickness = 1.dp, color = cardBorder)

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both buttons use weight(1f), so they split the row width left after the 12.dp
                // gap equally and stay the same 48.dp height.
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = textSecondary),
                    border = BorderStroke(1.dp, cardBorder)
                ) {
                    Text("取消", fontSize = 16.sp, fontWeight = FontWeight.Medium)
                }
                Button(
                    onClick = SaveApiConfigAction(
                        onSave = onSave,
                        existingConfig = existingConfig,
                        defaultType = defaultType,
                        name = name,
                        baseUrl = baseUrl,
                        apiKey = apiKey,
                        errorMessage = errorMessage,
                        protocol = protocol,
                        modelList = modelList,
                        selectedModel = selectedModel,
                        modelDetails = modelDetails
                    ),
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    // The container is transparent and contentPadding is zero, so this Box fills
                    // the whole button area and the white label centres within it.
                    Box(
                        modifier = Modifier
                            .fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("保存", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Color.White)
                    }
                }
            }
        }
    }
}

package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary

// One "label: value" line of the video capability details dialog.
@Composable
internal fun CapabilityDetailLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, color = textSecondary, fontSize = 12.sp, modifier = Modifier.width(84.dp))
        Text(value, color = textPrimary, fontSize = 12.sp, modifier = Modifier.weight(1f))
    }
}

internal inline fun String?.ifNullOrBlank(defaultValue: () -> String): String =
    if (isNullOrBlank()) defaultValue() else this

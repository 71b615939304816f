package com.calsatec.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.ui.components.ModelPickerColors

/** The title above one section of an inline model picker, e.g. "公共模型". */
@Composable
internal fun ModelPickerSectionHeader(title: String) {
    Text(
        title,
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
        color = ModelPickerColors.Accent,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold
    )
}

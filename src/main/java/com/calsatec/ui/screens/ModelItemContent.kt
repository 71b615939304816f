package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.data.imageModelPriceText
import com.calsatec.model.ApiConfig
import com.calsatec.ui.components.ModelPickerColors
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary

/**
 * The row of a built-in image config: its name and price, selected when its id is the selected
 * api id; a tap selects the config with its model.
 */
internal fun ModelItemContent(
    config: ApiConfig,
    selectedApiId: String?,
    onSelect: (String, String) -> Unit
): @Composable LazyItemScope.() -> Unit = {
    val selected = config.id == selectedApiId
    Column(
        Modifier
            .fillMaxWidth()
            .background(if (selected) ModelPickerColors.Selected else ModelPickerColors.Card, RoundedCornerShape(7.dp))
            .clickable { onSelect(config.id, config.selectedModel) }
            .padding(8.dp)
    ) {
        Text(config.name.ifBlank { config.selectedModel }, color = if (selected) ModelPickerColors.Accent else textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            imageModelPriceText(emptyList(), config.builtInBillingMode, config.builtInCreditsPerUse, config.builtInPriceConfigured, config.builtInResolutionCredits),
            color = textSecondary,
            fontSize = 11.sp
        )
    }
}

/** The heading above the user-added image models. */
internal val CustomModelsHeading: @Composable LazyItemScope.() -> Unit = {
    Text("自定义模型", Modifier.padding(top = 12.dp, bottom = 6.dp), color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

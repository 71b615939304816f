/*
 * Builds the items of a lazy list for picking a model from each configured motion API. An instance
 * is passed as the list's content lambda. Each call filters every config's models by host and the
 * shared search text, then adds a header item and one tappable row per remaining model. Taps go to
 * onSelect with the config and the model name.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calsatec.model.MotionApiConfig
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.cardBackground
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.selectedSurface
import com.calsatec.ui.theme.textPrimary

internal class MotionModelPickerLazyColumnContent(
    private val apiConfigs: List<MotionApiConfig>,
    private val searchQuery: MutableState<String>,
    private val currentApi: MotionApiConfig?,
    private val onSelect: (MotionApiConfig, String) -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        // Configs appear in list order, and a config with no remaining models gets no header
        // either.
        apiConfigs.forEach { api ->
            val filteredModels = api.availableModels.filter { model ->
                // toapis.com endpoints only offer kling-v3-omni
                if (api.baseUrl.contains("toapis.com", ignoreCase = true) && !model.equals("kling-v3-omni", ignoreCase = true)) return@filter false
                // Blank search text keeps every model; otherwise the match is a case-insensitive
                // substring, e.g. query "V3" keeps "kling-v3-omni".
                if (searchQuery.value.isNotBlank() && !model.contains(searchQuery.value, ignoreCase = true)) return@filter false
                true
            }
            if (filteredModels.isNotEmpty()) {
                lazyListScope.item { MotionModelPickerGroupHeader(api = api) }
                lazyListScope.items(filteredModels) { model ->
                    val isSelected = currentApi?.id == api.id && currentApi?.selectedModel == model
                    // Clip comes before background so the fill takes the rounded shape. Clickable
                    // comes before padding so the padded area is also tappable.
                    Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(if (isSelected) selectedSurface else cardBackground).border(1.dp, if (isSelected) accentGreen else cardBorder, RoundedCornerShape(10.dp)).clickable { onSelect(api, model) }.padding(horizontal = 14.dp, vertical = 10.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        // The 1f weight gives the name the leftover width, which pushes the check
                        // mark to the right edge.
                        Text(text = model, modifier = Modifier.weight(1f), color = if (isSelected) accentGreen else textPrimary, fontSize = 13.sp)
                        if (isSelected) { Text("✓", color = accentGreen, fontSize = 15.sp) }
                    }
                }
            }
        }
    }
}

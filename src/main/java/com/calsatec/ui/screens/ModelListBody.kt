/*
 * Renders a scrollable, selectable list of model names, writing the tapped name into a shared
 * mutable draft state that also drives each row's highlight. Models appear in the given order, and
 * a group heading is inserted wherever consecutive models fall into different groups. An optional
 * price line sits under each name. An empty list shows a centered notice instead.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.data.PublicModelGroup
import com.calsatec.ui.theme.ThemeState
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.selectedSurface
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary
import com.calsatec.ui.theme.textTertiary

@Composable
internal fun ModelListBody(
    displayedModels: List<String>,
    modelGroups: Map<String, PublicModelGroup>,
    modelDraft: MutableState<String>,
    modelPrices: Map<String, String>
) {
    // With nothing to show, the notice is drawn and the function returns early, so no LazyColumn
    // is built.
    if (displayedModels.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize().padding(12.dp), contentAlignment = Alignment.Center) {
            Text("当前云端服务没有可选择的模型", color = textTertiary, fontSize = 12.sp, textAlign = TextAlign.Center)
        }
        return
    }
    LazyColumn(contentPadding = PaddingValues(vertical = 4.dp)) {
        // Items are registered for every model when the list is built; only each item's content is
        // composed lazily as it scrolls into view.
        displayedModels.forEachIndexed { modelIndex, model ->
            val group = modelGroups[model]
            // A group header is shown only where the group changes from the previous model
            val showHeader =
                group != null && !group.id.isNullOrBlank() && (modelIndex == 0 || group.id != modelGroups[displayedModels[modelIndex - 1]]?.id)
            // For models ["a","b","c"] in groups g1, g1 and g2, headers go before "a" and "c".
            // Models without a group or with a blank id get no header, and a grouped model after
            // an ungrouped one shows its header again.
            if (showHeader) {
                // The assertion cannot fail here because showHeader is true only when group is
                // non-null.
                val headerGroup = group!!
                // Keys must be unique within the LazyColumn, so the "group:" prefix keeps a header
                // key apart from a model named like the group id, and the position keeps a group
                // that reappears after other groups apart. A model listed twice still gives a
                // duplicate key.
                item(key = "group:${headerGroup.id}:$modelIndex") { PublicModelGroupHeading(headerGroup, true) }
            }
            // The model name is the item key, so every name in displayedModels must be unique.
            item(key = model) {
                // The tinted background is used only in the light theme. In the dark theme, the
                // selection shows only through the white text and the check mark. A tap writes the
                // draft state, which recomposes every row that reads it.
                Row(modifier = Modifier.fillMaxWidth().height(41.dp).clip(RoundedCornerShape(6.dp))
                    .background(if (model == modelDraft.value && ThemeState.isLight) selectedSurface else Color.Transparent).clickable { modelDraft.value = model }
                    .padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            model,
                            color = if (model == modelDraft.value) if (ThemeState.isLight) textPrimary else Color.White else textSecondary,
                            fontSize = 12.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        // A blank price is treated like a missing one, so no empty second line is
                        // drawn.
                        val price = modelPrices[model]?.takeIf { it.isNotBlank() }
                        if (price != null) {
                            Text(
                                text = price,
                                color = accentGreen,
                                fontSize = 8.5.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }
                    // Only the currently drafted model shows the check mark, and it has no content
                    // description.
                    if (model == modelDraft.value) {
                        Icon(
                            Icons.Filled.Check,
                            contentDescription = null,
                            modifier = Modifier.size(17.dp),
                            tint = Color(0xFF76A7FF)
                        )
                    }
                }
            }
        }
    }
}

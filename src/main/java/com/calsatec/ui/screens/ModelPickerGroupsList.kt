package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.data.PublicModelGroup
import com.calsatec.ui.components.ModelPickerColors
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary
import com.calsatec.ui.theme.textTertiary

/**
 * The inline chat model list. A search lists the matching [models]; an opened group ([items]:
 * group id and group) shows its heading, which closes it again, and its [models]; otherwise each
 * group of [groups] (model → group) shows its heading, which opens it, followed by its models.
 */
@Composable
internal fun ModelPickerGroupsList(
    query: String,
    models: List<String>,
    selectedModel: String,
    items: Pair<String?, PublicModelGroup?>? = null,
    groups: Map<String, PublicModelGroup> = emptyMap(),
    prices: Map<String, String> = emptyMap(),
    onExpandGroup: (String) -> Unit = {},
    onSelectModel: (String) -> Unit,
    onSetDefault: (String) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        val rows = models.filter { query.isBlank() || it.contains(query.trim(), ignoreCase = true) }
        when {
            query.isNotBlank() -> Unit
            items != null -> Column(Modifier.clickable { onExpandGroup("") }) {
                PublicModelGroupHeading(items.second, compact = true)
            }
            else -> groups.entries.groupBy { it.value.id }.forEach { (groupId, entries) ->
                Column(Modifier.clickable { onExpandGroup(groupId) }) {
                    PublicModelGroupHeading(entries.first().value, compact = true)
                }
                entries.forEach { ModelPickerRow(it.key, prices[it.key].orEmpty(), it.key == selectedModel, onSelectModel, onSetDefault) }
            }
        }
        rows.forEach { ModelPickerRow(it, prices[it].orEmpty(), it == selectedModel, onSelectModel, onSetDefault) }
        if (query.isNotBlank() && rows.isEmpty()) {
            Text("没有匹配的模型", modifier = Modifier.padding(12.dp), color = textTertiary, fontSize = 12.sp)
        }
    }
}

@Composable
private fun ModelPickerRow(
    model: String,
    price: String,
    selected: Boolean,
    onSelectModel: (String) -> Unit,
    onSetDefault: (String) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) ModelPickerColors.Selected else ModelPickerColors.Card, RoundedCornerShape(6.dp))
            .clickable { onSelectModel(model) }
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(model, color = if (selected) ModelPickerColors.Accent else textPrimary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (price.isNotBlank()) Text(price, color = textSecondary, fontSize = 11.sp, maxLines = 1)
        }
        TextButton(onClick = { onSetDefault(model) }) { Text("设为默认", fontSize = 12.sp) }
    }
}

/*
 * Renders prompt templates as cards in a lazy list. The class is itself a function of
 * LazyListScope, so a caller can pass an instance wherever list content is expected. Each card
 * shows the template's name, a badge when it is the default, and a preview of its content,
 * followed by action buttons. Each button passes its card's template to one of the four
 * caller-supplied callbacks. The default template's card is tinted and outlined in purple and has
 * no set-default button.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calsatec.model.DramaAnalysisPromptTemplate
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.cardBackground
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary

/**
 * The class stores only the list and the callbacks it is given and keeps no state of its own, so
 * any change to a template must come back through a new instance.
 */
internal class PromptTemplateListContent(
    private val templates: List<DramaAnalysisPromptTemplate>,
    private val onSetDefault: (DramaAnalysisPromptTemplate) -> Unit,
    private val onEdit: (DramaAnalysisPromptTemplate) -> Unit,
    private val onDelete: (DramaAnalysisPromptTemplate) -> Unit,
    private val onSelect: (DramaAnalysisPromptTemplate) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // Keying by id ties each card's remembered lambdas to its template when the list reorders,
        // and Compose rejects duplicate keys, so ids must be unique within the list.
        listScope.items(templates, key = { it.id }) { template ->
            val selectTemplate = remember(onSelect, template) { { onSelect(template) } }
            val setDefaultTemplate = remember(onSetDefault, template) { { onSetDefault(template) } }
            val editTemplate = remember(onEdit, template) { { onEdit(template) } }
            val deleteTemplate = remember(onDelete, template) { { onDelete(template) } }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(9.dp))
                    .background(if (template.isDefault) purple700.copy(alpha = 0.14f) else cardBackground)
                    .border(1.dp, if (template.isDefault) purple700 else cardBorder, RoundedCornerShape(9.dp))
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A weight of 1f gives the name all width left over after the badge, which
                    // pushes the badge to the end of the row.
                    Text(
                        template.name,
                        color = textPrimary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                    if (template.isDefault) Text("默认", color = accentGreen, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
                // The content is only a preview: at most three lines, with an ellipsis after that.
                Text(template.content, color = textSecondary, fontSize = 10.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    // Hidden on the default card, so the set-default button cannot be pressed
                    // again for the template that already is the default.
                    if (!template.isDefault) TextButton(setDefaultTemplate) { Text("默认") }
                    TextButton(editTemplate) { Text("编辑") }
                    TextButton(deleteTemplate) { Text("删除") }
                    TextButton(selectTemplate) { Text("选择") }
                }
            }
        }
    }
}

/*
 * Builds the body of a lazy list that shows one selectable row per project asset match. Selection
 * state lives with the caller: each row reads the given set of selected keys and reports a new set
 * through the callback, never changing anything itself. The highlight and checkbox only update
 * once the caller passes the new set back in a fresh instance. Rows are keyed by the match key, so
 * item identity follows the match rather than its position.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calsatec.data.ProjectAssetMatch
import com.calsatec.model.ProjectAssetCategory
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.cardBackground
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textTertiary

/**
 * Implementing the function type (LazyListScope) -> Unit lets an instance be passed wherever a
 * lazy-list content lambda is expected. The matches and selected keys are fixed at construction.
 */
internal class ProjectAssetMatchListContent(
    private val matches: List<com.calsatec.data.ProjectAssetMatch>,
    private val selectedKeys: Set<String>,
    private val onSelectionChange: (Set<String>) -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope): Unit = with(listScope) {
        // Each match key must be unique, because lazy lists reject duplicate item keys at runtime.
        items(
            matches,
            key = ProjectAssetMatch::key
        ) { match ->
            val checked = selectedKeys.contains(match.key)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(7.dp))
                    .background(if (checked) purple700.copy(alpha = 0.12f) else cardBackground)
                    .border(1.dp, if (checked) purple700.copy(alpha = 0.55f) else cardBorder, RoundedCornerShape(7.dp))
                    .clickable {
                        // Set plus and minus return new sets. For example, with selection {"a"},
                        // tapping row "b" sends {"a","b"} and tapping row "a" sends an empty set.
                        onSelectionChange(
                            if (checked) selectedKeys - match.key else selectedKeys + match.key
                        )
                    }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The Boolean passed to onCheckedChange is ignored. The checkbox computes the same
                // toggle as the row click, so both paths behave identically.
                Checkbox(
                    checked = checked,
                    onCheckedChange = {
                        onSelectionChange(if (checked) selectedKeys - match.key else selectedKeys + match.key)
                    },
                    colors = CheckboxDefaults.colors(checkedColor = purple700)
                )
                // Weight 1 gives the text column the remaining width. This keeps the trailing tag
                // visible while long text is cut off with an ellipsis.
                Column(
                    modifier = Modifier.weight(1f)
                ) {
                    Text(
                        text = "分镜${match.shotOrder} · ${match.targetName}",
                        color = textPrimary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The category label comes from ProjectAssetCategory.label and is followed by
                    // the evidence text, shown on up to two lines.
                    Text(
                        text = "${ProjectAssetCategory.label(match.category)} · ${match.evidence}",
                        color = textTertiary,
                        fontSize = 9.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The match is treated as a character only when targetType is exactly "character"
                // (case-sensitive), which shows a fixed tag in green. Any other type shows the
                // reference asset count plus a suffix in purple; three ids display as "3图".
                Text(
                    text = if (match.targetType == "character") "人物" else "${match.referenceAssetIds.size}图",
                    color = if (match.targetType == "character") accentGreen else purple700,
                    fontSize = 9.sp
                )
            }
        }
    }
}

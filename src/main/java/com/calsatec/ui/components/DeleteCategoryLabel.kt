/*
 * Supplies the content of a text button for deleting the currently selected category: a small
 * dimmed red delete icon, a 4dp gap, then a label that names the category read from shared state.
 */
package com.calsatec.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.accentRed

internal class DeleteCategoryLabel(
    private val selectedCategory: MutableState<String?>
) : @Composable (RowScope) -> Unit {
    @Composable

    override fun invoke(
        `$this$TextButton`: RowScope
    ) {
        Icon(Icons.Default.Delete, null, Modifier.size(13.dp), tint = accentRed.copy(alpha = 0.7f))
        Spacer(Modifier.width(4.dp))
        // The category is read when this composes, so a null selection shows as the text null
        // inside the brackets.
        Text("删除分类「${selectedCategory.value}」", color = accentRed.copy(alpha = 0.8f), fontSize = 11.sp)
    }
}

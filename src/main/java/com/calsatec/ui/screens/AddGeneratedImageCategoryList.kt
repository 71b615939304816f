/*
 * Builds the category picker as lazy-list content: one selectable row per distinct category name
 * in the library state, then a single trailing item for adding a new category. Each row reads and
 * writes the shared selectedCategory state, so a tap recomposes every row's highlight and
 * checkmark. While isImporting is true, the rows ignore taps.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.data.AssetLibraryData
import com.calsatec.ui.theme.CardBackground
import com.calsatec.ui.theme.CardBorder
import com.calsatec.ui.theme.Purple700
import com.calsatec.ui.theme.TextPrimary

private class AddGeneratedImageCategoryList(private val library: MutableState<AssetLibraryData>, private val selectedCategory: MutableState<String>, private val isImporting: MutableState<Boolean>, private val showNewCategory: MutableState<Boolean>) : (LazyListScope) -> Unit {
    override fun invoke(p1: LazyListScope) {
        // distinct() keeps the first copy of each repeated name, so a name stored twice still
        // gives one row.
        p1.items(library.value.categories.distinct()) { category ->
            val selected = category == selectedCategory.value
            // The background comes after clip, so the fill follows the rounded corners; the
            // padding comes after clickable, so the padded area also takes taps.
            Row(
                modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(if (selected) Purple700.copy(alpha = 0.22f) else CardBackground)
                .border(1.dp, if (selected) Purple700 else CardBorder, RoundedCornerShape(8.dp))
                .clickable(enabled = !isImporting.value) { selectedCategory.value = category }
                .padding(horizontal = 12.dp, vertical = 11.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                    ) {
            // weight(1f) lets the name fill the free width, which pushes the checkmark to the
            // row's end.
            Text(category, color = TextPrimary, modifier = Modifier.weight(1f), fontSize = 14.sp)
                if (selected) {
                Text("✓", color = Purple700, fontWeight = FontWeight.Bold)
                }
                }
        }
        // The new-category item always comes after every category row and shares the same
        // importing flag.
        p1.item {
            NewCategoryItem(showNewCategory, isImporting)(this)
        }
    }
}

/*
 * Draws the shot search field as a lazy-list item. The text field reads and writes the shared
 * keyword state. A clear button shows only while the keyword is non-empty, and a match-count line
 * shows only while the keyword has non-whitespace text. The filtered list and the full list are
 * used as given, and only their sizes are shown.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.model.StoryboardShot
import com.calsatec.ui.theme.textTertiary

internal class ShotSearchItem(
    private val shotSearch: MutableState<String>,
    private val filteredShots: List<StoryboardShot>,
    private val shots: List<StoryboardShot>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope) {
        // Reading the state through delegation ties this composable to it, so each edit recomposes
        // the field with the new keyword.
        val keyword by shotSearch
        OutlinedTextField(
            keyword,
            { shotSearch.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("搜索镜头") },
            leadingIcon = { Icon(Icons.Filled.Search, null) },
            trailingIcon = {
                // Clears the search keyword
                if (keyword.isNotEmpty()) {
                    IconButton(onClick = { shotSearch.value = "" }) {
                        Icon(Icons.Filled.Clear, null)
                    }
                }
            },
            singleLine = true,
            shape = RoundedCornerShape(9.dp),
        )
        // This check uses isNotBlank while the clear button uses isNotEmpty. A keyword of only
        // spaces therefore shows the clear button but no count line.
        if (shotSearch.value.isNotBlank()) {
            // Shows matches against the total; for example, 3 matches out of 12 shots gives "找到 3
            // / 12 个镜头".
            Text(
                "找到 ${filteredShots.size} / ${shots.size} 个镜头",
                color = textTertiary,
                fontSize = 9.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}

/*
 * Supplies the assets stage search field's slot lambdas. The placeholder and leading icon are
 * fixed values shared by every use, while the trailing icon is built per call around the query
 * state it clears.
 */
package com.calsatec.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.textSecondary
import com.calsatec.ui.theme.textTertiary

/** The fixed parts of the assets stage's search field. */
internal object AssetSearchFieldSlots {
    /**
     * Held as values so each use gets the same lambda instance.
     */
    val Placeholder: @Composable () -> Unit = { Text("搜索人物或素材", color = textTertiary, fontSize = 12.sp) }
    val LeadingIcon: @Composable () -> Unit = { Icon(Icons.Default.Search, contentDescription = null, tint = textSecondary) }
}

/** Clears the search; shown only while there is a query. */
internal fun SearchTrailingIcon(searchQuery: MutableState<String>): @Composable () -> Unit = {
    if (searchQuery.value.isNotEmpty()) {
        // Setting the query to "" also hides this button on the next recomposition, since it is
        // only drawn for a non-empty query.
        IconButton(onClick = { searchQuery.value = "" }) { Icon(Icons.Default.Close, contentDescription = "清除搜索", tint = textSecondary) }
    }
}

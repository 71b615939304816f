/*
 * Draws one small grey caption line for a single API config inside a lazy list item.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calsatec.model.MotionApiConfig
import com.calsatec.ui.theme.TextTertiary

// Header row naming the API config; falls back to its base URL when the name is blank
internal class MotionModelPickerItemContent(
    private val apiCfg: MotionApiConfig
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
            // ifBlank treats an empty or whitespace-only name as missing. For example, a name of "
            // " shows the baseUrl instead.
            val domain = apiCfg.name.ifBlank { apiCfg.baseUrl }
            Text(
                text = "📡 $domain",
                modifier = Modifier.padding(vertical = 4.dp),
                color = TextTertiary, fontSize = 12.sp
            )
    }
}

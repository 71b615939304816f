/*
 * Draws, inside a caller's Row, the signed-in account's email followed by a small copy icon,
 * reading the session from Compose state so the row redraws when the session changes.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.data.AppAccountSession
import com.calsatec.ui.theme.textTertiary

private class AccountEmailRowContent(
    private val session: MutableState<AppAccountSession?>
) {

    @Composable
    operator fun invoke(rowScope: RowScope) {
        // With no session or no user the text is empty; weight(1F, false) lets a long email shrink
        // and end in an ellipsis on one line while the icon keeps its 13dp.
        Text(
            text = session.value?.user?.email ?: "",
            modifier = with(rowScope) { Modifier.weight(1F, false) },
            color = textTertiary,
            fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
        // The icon has no content description and no click handler of its own.
        Icon(
            Icons.Default.ContentCopy, null,
            Modifier.padding(start = 5.dp).size(13.dp), tint = textTertiary
        )
    }
}

/*
 * Draws a small close icon, sized 18.dp and tinted with the secondary text colour, kept as a
 * stored composable lambda for reuse.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calsatec.ui.theme.textSecondary

/**
 * The content description gives screen readers a label, since the icon shows no text of its own.
 */
internal val smallCloseIcon: @Composable (() -> Unit) = { ->
    Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = "关闭",
                    modifier = Modifier.size(18.dp),
                    tint = textSecondary
                )
}

package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.cardBackground
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary
import com.calsatec.ui.theme.textTertiary

/**
 * The modifier has no default, so every caller has to supply the sizing, such as a weight inside a
 * row.
 */
@Composable
private fun AccountStat(label: String, value: String, modifier: Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(label, fontSize = 11.sp, color = textTertiary)
        Text(
            value,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            color = textPrimary,
            modifier = Modifier.padding(top = 6.dp)
        )
    }
}

/**
 * A 7dp full-width band in the card colour that separates groups of rows.
 */
@Composable
private fun AccountDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(7.dp)
            .background(cardBackground)
    )
}

@Composable
private fun AccountGroupTitle(text: String) {
    Text(
        text,
        fontSize = 11.sp,
        color = textTertiary,
        modifier = Modifier.padding(start = 24.dp, top = 20.dp, bottom = 6.dp)
    )
}

@Composable
private fun AccountEmpty(text: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(32.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, fontSize = 12.sp, color = textTertiary)
    }
}

@Composable
private fun AccountShortcut(text: String, icon: ImageVector, click: () -> Unit) {
    // clickable comes before padding, so the 12dp padding counts as part of the tap target;
    // swapping the two would shrink the touch area to the icon and label only.
    Column(
        modifier = Modifier
            .clickable(onClick = click)
            .padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon has no content description because the label below already names the shortcut,
        // so screen readers would otherwise announce it twice.
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = accentGreen)
        Text(text, fontSize = 11.sp, color = textSecondary, modifier = Modifier.padding(top = 8.dp))
    }
}

package com.calsatec.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.data.BillingDisplay
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textTertiary
import org.json.JSONObject

@Composable
private fun AccountMenu(
    text: String,
    icon: ImageVector,
    enabled: Boolean = true,
    click: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = click)
            .padding(horizontal = 24.dp, vertical = 18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Icons are decorative (null description); the text carries the meaning.
        Icon(icon, null, tint = textTertiary, modifier = Modifier.size(20.dp))
        Text(text, color = textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f).padding(start = 12.dp))
        Icon(Icons.Filled.ChevronRight, null, tint = textTertiary, modifier = Modifier.size(17.dp))
    }
    Divider(color = cardBorder)
}

@Composable
private fun AccountLedgerRow(item: JSONObject, hidden: Boolean, click: () -> Unit) {
    // optDouble yields NaN when "amount" is missing or not numeric, and NaN > 0 is false, so such
    // entries render like debits with no "+" sign.
    val value = item.optDouble("amount")
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = click).padding(horizontal = 24.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only strictly positive amounts count as credits; zero takes the receipt icon and neutral
        // colour.
        Icon(
            if (value > 0) Icons.Filled.AccountBalanceWallet else Icons.Filled.ReceiptLong,
            null,
            tint = if (value > 0) accentGreen else textTertiary,
            modifier = Modifier.size(24.dp)
        )
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            // optString returns an empty string for a missing key, so ifBlank also covers an
            // absent title by falling back to "reason".
            Text(BillingDisplay.label(item.optString("title").ifBlank { item.optString("reason") }), color = textPrimary, fontSize = 12.sp)
            Text(accountTime(item.optString("createdAt")), color = textTertiary, fontSize = 10.sp, modifier = Modifier.padding(top = 5.dp))
        }
        // The amount is masked while balances are hidden
        Text(if (hidden) "••••" else (if (value > 0) "+" else "") + BillingDisplay.amount(value), color = if (value > 0) accentGreen else textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
    // Inset by 24dp to line up with the row padding.
    Divider(modifier = Modifier.padding(horizontal = 24.dp), color = cardBorder)
}

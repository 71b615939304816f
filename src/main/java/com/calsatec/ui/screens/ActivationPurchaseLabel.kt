/*
 * Fills the purchase button's Row. While a purchase is running it shows a small white spinner.
 * Otherwise it shows a label with the permanent-license price, read from the purchase config.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.data.LicensePurchaseConfig
import java.util.Locale

@Composable
internal fun RowScope.ActivationPurchaseLabel(
    isPurchasing: MutableState<Boolean>,
    purchaseConfig: MutableState<LicensePurchaseConfig>,
) {
    if (isPurchasing.value) {
        CircularProgressIndicator(modifier = Modifier.size(17.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        // Locale.US keeps a dot as the decimal separator whatever the device locale is, and %.2f
        // rounds to two places, so a priceYuan of 9.9 shows as ¥9.90.
        Text(
            "购买永久授权 ¥${String.format(Locale.US, "%.2f", purchaseConfig.value.priceYuan)}",
            fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/*
 * Fills the trial button's Row. While a trial is starting it shows a small spinner. Otherwise it
 * shows a label with the trial length in days, taken from the purchase config.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.data.LicensePurchaseConfig

@Composable
internal fun RowScope.ActivationTrialLabel(
    isStartingTrial: MutableState<Boolean>,
    purchaseConfig: MutableState<LicensePurchaseConfig>,
) {
    if (isStartingTrial.value) {
        // Unlike the purchase spinner, no color is set here, so this indicator uses the theme's
        // default color.
        CircularProgressIndicator(modifier = Modifier.size(17.dp), strokeWidth = 2.dp)
    } else {
        Text("免费试用 ${purchaseConfig.value.trialDays} 天", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

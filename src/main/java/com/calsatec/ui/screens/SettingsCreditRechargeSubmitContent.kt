/*
 * Draws the inner content of the recharge submit button: a spinner or a check icon, a 6dp gap,
 * then a bold label. The icon and the label both read the shared submitting state, so when that
 * flag is changed elsewhere they switch together on the next recomposition.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calsatec.data.RechargePaymentMethod

internal class SettingsCreditRechargeSubmitContent(
    private val safePaymentMethods: List<RechargePaymentMethod>,
    private val submitting: MutableState<Boolean>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(button: RowScope) {
        if (submitting.value) {
            // The spinner is drawn at 17dp against the icon's 18dp, with a 2dp stroke.
            CircularProgressIndicator(
                modifier = Modifier.size(17.dp),
                strokeWidth = 2.dp
            )
        } else {
            Icon(
                Icons.Filled.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
        }
        Spacer(Modifier.width(6.dp))
        Text(
            if (submitting.value) "处理中..." else if (safePaymentMethods.isNotEmpty()) "继续支付" else "支付宝支付",
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

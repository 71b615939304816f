/*
 * Builds the body of an authorization info card as a padded column of four InfoRow entries: masked
 * device ID, authorization type, activation time and expiry time, with dividers between them. The
 * two date strings are force-unwrapped, so callers must pass non-null values.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.cardBorder

/**
 * 授权信息卡片
 */
@Composable
internal fun ActivationCardContent(
    deviceId: String,
    isPermanent: Boolean,
    isTrial: Boolean,
    authorizationDays: Int,
    authorizationMonths: Int,
    activationDate: String?,
    expiryDate: String?
) {
    // Only the last four characters of deviceId are shown after a fixed mask, and an ID shorter
    // than four characters, such as "AB", appears whole.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 设备ID
        InfoRow(
            icon = "📱",
            label = "设备ID",
            value = "****-****-****-${deviceId.takeLast(4)}",
            valueColor = Color.White
        )
        
        // Each spacer, divider, spacer group puts 33dp between rows (16 + 1 + 16).
        Spacer(modifier = Modifier.height(16.dp))
        Divider(color = cardBorder, thickness = 1.dp)
        Spacer(modifier = Modifier.height(16.dp))
        
        // 授权类型
        InfoRow(
            icon = "✨",
            label = "授权类型",
            value = when {
                // Branch order sets priority: a permanent grant wins over trial, and a trial
                // always shows its day count even when months are set.
                isPermanent -> "永久授权"
                isTrial -> "${authorizationDays}天试用"
                // Days are checked before months, so 30 days with 1 month gives the day label,
                // while counts that are zero or negative fall through to the generic label.
                authorizationDays > 0 -> "${authorizationDays}天授权"
                authorizationMonths > 0 -> "${authorizationMonths}个月授权"
                else -> "授权"
            },
            valueColor = accentGreen
        )
        
        Spacer(modifier = Modifier.height(16.dp))
        Divider(color = cardBorder, thickness = 1.dp)
        Spacer(modifier = Modifier.height(16.dp))
        
        // 激活时间
        InfoRow(
            icon = "🕐",
            label = "激活时间",
            value = activationDate!!,
            valueColor = Color.White
        )
        
        Spacer(modifier = Modifier.height(16.dp))
        Divider(color = cardBorder, thickness = 1.dp)
        // The expiry value is drawn in accentGreen unless authorizationMonths is positive, in
        // which case it is white.
        Spacer(modifier = Modifier.height(16.dp))
        
        // 到期时间
        InfoRow(
            icon = "⌛",
            label = "到期时间",
            value = expiryDate!!,
            valueColor = if (authorizationMonths > 0) Color.White else accentGreen
        )
    }
}

/*
 * Formats credit amounts, rates and labels in either credits or yuan, based on one Compose state
 * value that configure sets. Composables that read mode through these formatters recompose when
 * the mode changes.
 */
package com.calsatec.data

import androidx.compose.runtime.mutableStateOf
import java.math.BigDecimal
import java.math.RoundingMode

object BillingDisplay {
    private val modeState = mutableStateOf("credits")
    val mode: String get() = modeState.value
    val isCny: Boolean get() = mode == "cny"
    val unit: String get() = if (isCny) "元" else "积分"

    fun configure(value: String) {
        // Any value other than exactly "cny", including empty or differently cased text, falls
        // back to credits.
        modeState.value = if (value == "cny") "cny" else "credits"
    }

    fun amount(value: Double, withUnit: Boolean = true): String {
        // Non-finite input shows as zero instead of Infinity or NaN.
        if (value.isInfinite() || value.isNaN()) return if (isCny) "¥0.00" else "0"
        if (!isCny) return "${formatCreditAmount(value)}${if (withUnit) " 积分" else ""}"
        // 10 credits make one yuan
        val yuan = BigDecimal.valueOf(value).movePointLeft(1).setScale(2, RoundingMode.HALF_UP)
        // The sign goes before the yuan symbol, so -5 credits becomes -0.50 and shows as -¥0.50.
        val sign = if (yuan.signum() < 0) "-" else ""
        return "$sign¥${yuan.abs().toPlainString()}"
    }

    fun rate(credits: BigDecimal): String {
        // In yuan mode 25 credits gives ¥2.5, and 20 gives ¥2 because trailing zeros are stripped.
        val value = if (isCny) credits.movePointLeft(1) else credits
        val text = value.stripTrailingZeros().toPlainString()
        return if (isCny) "¥$text" else "$text 积分"
    }

    /**
     * The first matching branch wins, so the exact label is checked before the prefixes and the
     * general replacement.
     */
    fun label(value: String): String = if (isCny) {
        when {
            value == "积分明细" -> "账单明细"
            value.startsWith("10积分") || value.startsWith("1元=10积分") -> "按人民币显示余额与费用"
            else -> value.replace("积分", "余额")
        }
    } else {
        value
    }
}

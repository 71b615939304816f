/*
 * Carries purchase and trial settings; the defaults leave purchasing disabled, the trial enabled
 * for two days and the price at 398.0 yuan.
 */
package com.calsatec.data

data class LicensePurchaseConfig(
    val enabled: Boolean = false,
    val priceYuan: Double = 398.0,
    val title: String = "绘语AI永久使用权",
    val body: String = "购买后永久使用内置模型",
    val trialEnabled: Boolean = true,
    val trialDays: Int = 2,
    val showCustomApiConfig: Boolean = false,
    val trialLabel: String = "",
    val buttonLabel: String = ""
)

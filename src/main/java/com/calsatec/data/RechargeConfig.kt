package com.calsatec.data

/** 充值配置；默认开启并提供常用金额档位（元）。 */
data class RechargeConfig(
    val enabled: Boolean = true,
    val amountsYuan: List<Double> = listOf(10.0, 20.0, 50.0, 100.0, 200.0),
    val bonusFenByAmount: Map<Int, Int> = emptyMap(),
    val epayMethods: List<RechargePaymentMethod> = emptyList()
)

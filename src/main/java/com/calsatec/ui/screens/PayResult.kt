package com.calsatec.ui.screens

import android.app.Activity
import com.alipay.sdk.app.PayTask
import com.calsatec.data.RechargeOrder
import kotlinx.coroutines.CoroutineScope

// A failed or missing payment result becomes an empty string.
private suspend fun CoroutineScope.payResult(activity: Activity, order: RechargeOrder): String =
    runCatching { PayTask(activity).pay(order.orderString, true) }.getOrNull().orEmpty()

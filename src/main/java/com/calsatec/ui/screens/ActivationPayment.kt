package com.calsatec.ui.screens

import android.app.Activity
import com.alipay.sdk.app.PayTask
import com.calsatec.data.LicensePurchaseOrder

// Runs the Alipay payment for the order; any failure yields an empty result
private suspend fun payResult(activity: Activity, order: LicensePurchaseOrder): String {
    // A thrown error and a null result both become an empty string.
    return runCatching {
        PayTask(activity).pay(order.orderString, true)
    }.getOrNull().orEmpty()
}

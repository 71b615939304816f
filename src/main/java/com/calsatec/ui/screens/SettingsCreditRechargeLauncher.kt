/*
 * Starts a credit recharge when invoked, so it can serve as a plain click callback, and reports
 * progress through Compose state that the screen also reads. It checks the chosen amount, creates
 * an order through RemoteCredits, then pays either by opening an https cashier link in a browser
 * or through the Alipay SDK. Both paths poll the order status every 2 seconds and call onPaid once
 * the server reports it paid. The submitting flag guards the whole run and is cleared on every
 * exit path.
 */
package com.calsatec.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import com.alipay.sdk.app.PayTask
import com.calsatec.data.BillingDisplay
import com.calsatec.data.PreferencesManager
import com.calsatec.data.RechargeOrder
import com.calsatec.data.RechargePaymentMethod
import com.calsatec.data.RemoteCredits
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.round

internal class SettingsCreditRechargeLauncher(
    private val scope: CoroutineScope,
    private val safePaymentMethods: List<RechargePaymentMethod>,
    private val safeAmounts: List<Double>,
    private val prefsManager: PreferencesManager,
    private val onPaid: () -> Unit,
    private val context: Context,
    private val submitting: MutableState<Boolean>,
    private val selectedPayType: MutableState<String>,
    private val message: MutableState<String>,
    private val selectedYuan: MutableDoubleState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Ignores repeated taps while a recharge is still running.
            if (submitting.value) return@launch
            submitting.value = true
            // Any configured payment method selects the epay flow; an empty list falls back to the
            // Alipay SDK flow.
            val usingEpay = safePaymentMethods.isNotEmpty()
            val selectedPaymentMethod = safePaymentMethods.firstOrNull { it.payType == selectedPayType.value }
            message.value = "正在创建${selectedPaymentMethod?.name ?: "支付宝"}充值订单..."
            // Only amounts from the allowed list go through; any other value ends the run without
            // creating an order.
            if (selectedYuan.value !in safeAmounts) {
                submitting.value = false
                return@launch
            }
            // Amount in cents, rounded half-to-even
            val amount = round(selectedYuan.value * 100).toInt()
            val result = RemoteCredits.createRechargeOrder(
                prefsManager,
                amount,
                if (usingEpay) "epay" else "alipay",
                if (usingEpay) selectedPayType.value else null,
            )
            val order = result.value
            when {
                // Only https cashier links are opened; any other URL, or a missing order, falls
                // through to the error branch.
                usingEpay && order?.payUrl?.startsWith("https://") == true -> {
                    val opened = runCatching {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(order.payUrl)))
                    }
                    if (opened.isFailure) {
                        message.value = "安全收银台链接无法打开，请重试"
                        submitting.value = false
                        return@launch
                    }
                    message.value = "已打开${selectedPaymentMethod?.name ?: "支付"}收银台。完成或取消后返回此页面，App 将核对订单状态。"
                    // Poll the order every 2 seconds until it reaches a final state
                    for (attempt in 0 until 90) {
                        delay(2000)
                        val status = RemoteCredits.rechargeStatus(prefsManager, order.orderId).value?.status
                        if (status == "paid") {
                            message.value = BillingDisplay.label("充值成功，积分已到账")
                            onPaid()
                            break
                        }
                        if (status == "expired" || status == "failed" || status == "refunded" || status == "cancelled") {
                            message.value = "订单状态：${status}，如未完成支付可重新发起充值"
                            break
                        }
                    }
                    val text = message.value
                    // The message still starts with the cashier-opened text only if no paid or
                    // final status arrived, so the user gets a not-yet-confirmed notice instead.
                    if (text.startsWith("已打开")) message.value = "尚未确认到账；如已支付，请稍后刷新账户记录"
                }
                !usingEpay && order?.orderString?.isNotBlank() == true -> {
                    // PayTask needs an Activity, so a non-Activity context cannot start the SDK
                    // payment.
                    val activity = context as? Activity
                    if (activity == null) {
                        message.value = "当前页面无法调起支付宝，请稍后重试"
                        submitting.value = false
                        return@launch
                    }
                    message.value = "订单已创建，正在打开支付宝..."
                    // PayTask.pay blocks until the user finishes, so it runs on the IO dispatcher.
                    val paymentResult = withContext(Dispatchers.IO) { PayTask(activity).pay(order.orderString, true) }
                    // Pulls the digits inside braces after resultStatus=; a missing match gives
                    // null, which the next check rejects.
                    val resultStatus = "resultStatus=\\{(\\d+)\\}".toRegex().find(paymentResult)?.groupValues?.getOrNull(1)
                    if (resultStatus !in listOf("9000", "8000")) {
                        message.value = "支付宝未完成支付，请确认后重试"
                        submitting.value = false
                        return@launch
                    }
                    message.value = "支付已提交，正在等待服务端确认..."
                    // Wait for the server to confirm payment, checking every 2 seconds
                    var paidOrder: RechargeOrder? = null
                    // The loop always runs 60 times, but after a paid status it skips the delay
                    // and request, so the wait is at most about 2 minutes.
                    repeat(60) {
                        if (paidOrder == null) {
                            delay(2000)
                            val status = RemoteCredits.rechargeStatus(prefsManager, order.orderId).value
                            if (status?.status == "paid") paidOrder = status
                        }
                    }
                    if (paidOrder != null) {
                        message.value = BillingDisplay.label("充值成功，积分已到账")
                        onPaid()
                    } else {
                        message.value = "支付结果正在确认，可稍后刷新积分账户"
                    }
                }
                else -> {
                    // Uses the server's message when it is not blank, otherwise a fixed
                    // not-configured notice.
                    message.value = result.message?.takeIf { it.isNotBlank() } ?: "支付宝 APP 支付尚未配置完成，请联系管理员"
                }
            }
            // Reached by every path that did not return early, so the button is enabled again.
            submitting.value = false
        }
    }
}

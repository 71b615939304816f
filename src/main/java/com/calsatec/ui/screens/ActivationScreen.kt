/*
 * Shows the license activation screen and holds the actions behind its buttons. Those actions
 * cover entering or pasting an activation code, copying the device ID, starting a free trial and
 * buying a license through the Alipay SDK. The composable keeps each piece of UI state in a
 * remembered MutableState and passes the holders themselves into the click-handler builders. The
 * top-level handle functions take MutableState parameters, so coroutines launched in the screen's
 * scope can flip busy flags and write messages after composition has moved on. On first
 * composition the screen loads the purchase config and rechecks any unfinished order. Success in
 * the trial, purchase and pending-order paths is reported only by calling onActivationSuccess.
 */
package com.calsatec.ui.screens

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alipay.sdk.app.PayTask
import com.calsatec.data.LicenseApi
import com.calsatec.data.LicensePurchaseConfig
import com.calsatec.data.PreferencesManager
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.accentRed
import com.calsatec.ui.theme.darkBackground1
import com.calsatec.ui.theme.darkBackground2
import com.calsatec.ui.theme.darkBackground3
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.purple800
import com.calsatec.ui.theme.textSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 授权激活界面
 */
@Composable
fun ActivationScreen(
    prefsManager: PreferencesManager,
    isUpgrade: Boolean = false,
    onActivationSuccess: () -> Unit,
    onSkip: () -> Unit
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // Coroutines started for activation, trial and purchase run in this scope, so they are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Each state is created as a holder plus a delegated var. The var is what the UI below reads,
    // while the holder is handed to the click handlers so they can update it later from a
    // coroutine.
    val activationCodeState = remember { mutableStateOf("") }
    var activationCode by activationCodeState
    val errorMessageState = remember { mutableStateOf("") }
    var errorMessage by errorMessageState
    val isActivatingState = remember { mutableStateOf(false) }
    var isActivating by isActivatingState
    // Starts from a default-constructed config and is replaced when the server config loads in the
    // effect below. Its trialEnabled and enabled flags decide whether the trial and purchase
    // buttons appear at all.
    val purchaseConfigState = remember { mutableStateOf(LicensePurchaseConfig()) }
    var purchaseConfig by purchaseConfigState
    val isStartingTrialState = remember { mutableStateOf(false) }
    var isStartingTrial by isStartingTrialState
    val isPurchasingState = remember { mutableStateOf(false) }
    var isPurchasing by isPurchasingState
    val purchaseMessageState = remember { mutableStateOf("") }
    var purchaseMessage by purchaseMessageState
    // Both the device ID and the expiry are read again on every recomposition rather than
    // remembered.
    val deviceId = prefsManager.getDeviceId()
    val expiry = prefsManager.prefs.getLong("activation_expiry", 0L)
    // An expiry of 0 means none is stored and never counts as expired. Otherwise it is compared as
    // epoch milliseconds, so a stored value one second in the past marks the license expired.
    val isExpired = expiry > 0L && expiry <= System.currentTimeMillis()

    // Keyed on Unit, so it runs once when the screen enters composition. A failed config request
    // keeps the current default instead of clearing it.
    LaunchedEffect(Unit) {
        purchaseConfig = LicenseApi.purchaseConfig().getOrNull() ?: purchaseConfig
        // A non-blank ID means an earlier purchase order was left unconfirmed, and its status is
        // queried once here.
        val pendingOrderId = LicenseApi.pendingPurchaseOrderId(prefsManager)
        if (pendingOrderId.isNotBlank()) {
            purchaseMessage = "正在恢复上次支付结果…"
            val status = LicenseApi.purchaseStatus(prefsManager, pendingOrderId).getOrNull()
            // Only a status of paid, in any letter case, together with a non-blank receipt counts
            // as confirmed. A failed request yields a null status and falls through to the retry
            // hint.
            if (status?.status.equals("paid", ignoreCase = true) && !status?.receipt.isNullOrBlank()) {
                onActivationSuccess()
            } else {
                purchaseMessage = "上次订单尚未确认，如已付款请稍后重新打开应用"
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(darkBackground1, darkBackground2, darkBackground3)
                )
            )
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Logo
            Box(
                modifier = Modifier
                    .size(100.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(
                        Brush.linearGradient(
                            colors = listOf(purple700, purple800)
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                Text(text = "🎨", fontSize = 48.sp)
            }

            Spacer(modifier = Modifier.height(24.dp))

            Text(
                text = if (isUpgrade) "升级绘语AI授权" else "欢迎使用绘语AI",
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = if (isUpgrade) "输入新的激活码，延长当前授权期限" else "请输入激活码以开始使用",
                color = textSecondary,
                fontSize = 14.sp
            )
            // The expiry warning is hidden in upgrade mode even when the stored expiry has passed.
            if (isExpired && !isUpgrade) {
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = "授权已到期，请联系开发商续费",
                    color = Color(0xFFFFB4AB),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            Spacer(modifier = Modifier.height(40.dp))

            // 设备ID卡片
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "您的设备ID",
                        color = Color(0xFF888888),
                        fontSize = 13.sp
                    )
                    // The box below is clickable, and its handler is built from the context and
                    // the full device ID; only the displayed text is shortened.
                    Spacer(modifier = Modifier.height(6.dp))
                    // 设备ID可点击复制
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xFFF5F5F5))
                            .clickable(onClick = CopyDeviceIdAction(context, deviceId))
                            .padding(12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Shows at most 24 characters. A 32-character ID displays its first 24
                            // followed by "...", while an ID of exactly 24 is shown whole with no
                            // ellipsis.
                            Text(
                                text = deviceId.take(24) + if (deviceId.length > 24) "..." else "",
                                color = Color(0xFF444444),
                                fontSize = 11.sp,
                                fontFamily = FontFamily.Monospace
                            )
                            Text(text = "📋", fontSize = 13.sp)
                        }
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "点击复制设备ID",
                        color = Color(0xFFAAAAAA),
                        fontSize = 11.sp
                    )

                    Spacer(modifier = Modifier.height(20.dp))

                    Text(
                        text = if (isUpgrade) "新的授权激活码" else "激活码",
                        color = Color(0xFF202833),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "支持格式：HYA-XXXXX-XXXXX-XXXXX-XXXXX",
                        color = Color(0xFFAAAAAA),
                        fontSize = 11.sp
                    )

                    Spacer(modifier = Modifier.height(12.dp))

                    // Trial and purchase are offered only on first activation, never when
                    // upgrading, and each button appears only if the loaded config enables it.
                    if (!isUpgrade) {
                        if (purchaseConfig.trialEnabled) {
                            // The handler receives both busy flags and the message holder. The
                            // button is disabled while either a trial request or a purchase is
                            // running, so the two flows cannot be started together from the UI.
                            OutlinedButton(
                                onClick = StartTrialAction(scope, isStartingTrialState, isPurchasingState, purchaseMessageState, prefsManager, onActivationSuccess),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(46.dp),
                                enabled = !isStartingTrial && !isPurchasing,
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    contentColor = purple700
                                ),
                                border = BorderStroke(1.dp, purple700)
                            ) {
                                if (isStartingTrial) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(18.dp),
                                        color = purple700,
                                        strokeWidth = 2.dp
                                    )
                                    Spacer(modifier = Modifier.width(8.dp))
                                    Text("申请中...", fontSize = 14.sp)
                                } else {
                                    // A blank label from the config falls back to the built-in
                                    // trial text.
                                    Text(
                                        purchaseConfig.trialLabel.ifBlank { "免费试用 1 天" },
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                            Spacer(modifier = Modifier.height(8.dp))
                        }

                        if (purchaseConfig.enabled) {
                            // Gets the config holder as well as both flags, so the handler can
                            // read the enabled state that is current at click time.
                            Button(
                                onClick = PurchaseAction(context, scope, isPurchasingState, isStartingTrialState, purchaseConfigState, purchaseMessageState, prefsManager, onActivationSuccess),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(46.dp),
                                enabled = !isPurchasing && !isStartingTrial,
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = purple700)
                            ) {
                                if (isPurchasing) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(18.dp),
                                        color = Color.White,
                                        strokeWidth = 2.dp
                                    )
                                    Spacer(modifier = Modifier.width(8.dp))
                                    Text("处理中...", fontSize = 14.sp)
                                } else {
                                    Text(
                                        purchaseConfig.buttonLabel.ifBlank { "支付宝直接购买" },
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                            Spacer(modifier = Modifier.height(12.dp))
                        }

                        // Green is used only when the message contains the word for success. Every
                        // other message, progress or error, shows in orange.
                        if (purchaseMessage.isNotBlank()) {
                            Text(
                                purchaseMessage,
                                color = if (purchaseMessage.contains("成功")) accentGreen else Color(0xFFFFB86B),
                                fontSize = 12.sp
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                        }
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Every edit is upper-cased before it is stored, so typed lowercase
                        // letters appear as capitals. The keyboard's Done action builds its
                        // handler from the same holders as the activate button below.
                        OutlinedTextField(
                            value = activationCode,
                            onValueChange = { newValue ->
                                activationCode = newValue.uppercase()
                            },
                            modifier = Modifier.weight(1f),
                            placeholder = {
                                Text(
                                    "请输入激活码",
                                    color = Color(0xFFAAAAAA),
                                    fontSize = 14.sp
                                )
                            },
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Text,
                                imeAction = ImeAction.Done
                            ),
                            keyboardActions = KeyboardActions(
                                onDone = ActivationSubmitAction(focusManager, scope, activationCodeState, errorMessageState, isActivatingState, context, prefsManager, onActivationSuccess)
                            ),
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                            colors = TextFieldDefaults.colors(
                                focusedTextColor = Color(0xFF202833),
                                unfocusedTextColor = Color(0xFF202833),
                                focusedContainerColor = Color(0xFFF0F0FF),
                                unfocusedContainerColor = Color(0xFFF5F5F5),
                                cursorColor = purple700,
                                focusedIndicatorColor = purple700,
                                unfocusedIndicatorColor = Color(0xFFDDDDDD)
                            )
                        )

                        // The paste handler gets the code holder itself and writes the clipboard
                        // text straight into it.
                        IconButton(
                            onClick = PasteActivationCodeAction(context, activationCodeState),
                            modifier = Modifier
                                .size(56.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(
                                    Brush.linearGradient(
                                        colors = listOf(purple700, purple800)
                                    )
                                )
                        ) {
                            Text(text = "📋", fontSize = 18.sp)
                        }
                    }

                    // An empty string hides this block; activation clears the error before each
                    // attempt and sets it on failure.
                    if (errorMessage.isNotEmpty()) {
                        Spacer(modifier = Modifier.height(10.dp))
                        Text(
                            text = errorMessage,
                            color = accentRed,
                            fontSize = 13.sp
                        )
                    }

                    Spacer(modifier = Modifier.height(20.dp))

                    // Enabled only when no activation is running and the code has at least one
                    // non-whitespace character. The transparent container and zero content padding
                    // let the gradient Box fill the whole button.
                    Button(
                        onClick = ActivateAction(scope, activationCodeState, errorMessageState, isActivatingState, context, prefsManager, onActivationSuccess),
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp),
                        enabled = !isActivating && activationCode.isNotBlank(),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Transparent,
                            disabledContainerColor = Color.Transparent
                        ),
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        // Uses the same two conditions as enabled to dim the gradient to 70%
                        // alpha, so the look follows the disabled state.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(52.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(
                                    if (isActivating || activationCode.isBlank())
                                        Brush.linearGradient(
                                            colors = listOf(
                                                purple700.copy(alpha = 0.7f),
                                                purple800.copy(alpha = 0.7f)
                                            )
                                        )
                                    else
                                        Brush.linearGradient(
                                            colors = listOf(purple700, purple800)
                                        )
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            // While a request is running, a spinner replaces the label.
                            if (isActivating) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(22.dp),
                                    color = Color.White,
                                    strokeWidth = 2.dp
                                )
                            } else {
                                Text(
                                    text = if (isUpgrade) "升级授权" else "激活",
                                    color = Color.White,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }
            }
            
            // The back button exists only in upgrade mode, so this screen shows no skip control to
            // a first-time user.
            if (isUpgrade) {
                Spacer(modifier = Modifier.height(20.dp))
                TextButton(onClick = onSkip) {
                    Text("返回", color = textSecondary, fontSize = 13.sp)
                }
            }

        }
    }
}

/**
 * 处理激活逻辑
 */
private fun handleActivation(
    scope: CoroutineScope,
    code: String,
    onError: (String) -> Unit,
    setActivating: (Boolean) -> Unit,
    context: Context,
    prefsManager: PreferencesManager,
    onSuccess: () -> Unit
) {
    // Input that is empty after trimming is rejected before any state changes, so the busy flag is
    // never set for it.
    if (code.trim().isEmpty()) {
        onError("请输入激活码")
        return
    }
    // The busy flag goes on and any previous error is cleared before the request starts.
    setActivating(true)
    onError("")
    scope.launch {
        // The trimmed code is sent. On failure the exception's message is shown, or a default text
        // if it has none.
        LicenseApi.activate(context, prefsManager, code.trim())
            .onSuccess { onSuccess() }
            .onFailure { error ->
                onError(error.message ?: "激活失败，请检查网络与激活码")
            }
        // Runs after either outcome, so the flag resets even on failure. On success, onSuccess has
        // already been called by this point.
        setActivating(false)
    }
}

/**
 * 复制设备ID (CopyDeviceIdAction)
 */
internal fun copyDeviceId(context: Context, deviceId: String) {
    // The full, untruncated ID is copied with the label Device ID, and a short toast confirms it.
    val clipboard =
        context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(
        ClipData.newPlainText("Device ID", deviceId)
    )
    Toast.makeText(context, "设备ID已复制", Toast.LENGTH_SHORT).show()
}

/**
 * 粘贴激活码 (PasteActivationCodeAction)
 */
internal fun handlePaste(context: Context, code: MutableState<String>) {
    // The delegate writes through to the caller's holder, so the screen recomposes with the pasted
    // value.
    var activationCode by code
    val clipboard = context.getSystemService(
        Context.CLIPBOARD_SERVICE
    ) as ClipboardManager
    // Only the first clip item is used, and its text is trimmed. With no clip or no text, nothing
    // changes and no toast is shown.
    clipboard.primaryClip?.getItemAt(0)?.text?.let {
        activationCode = it.toString().trim()
        Toast.makeText(context, "已粘贴", Toast.LENGTH_SHORT).show()
    }
}

/**
 * 免费试用 (StartTrialAction)
 */
internal fun handleTrial(
    scope: CoroutineScope,
    startingTrial: MutableState<Boolean>,
    purchasing: MutableState<Boolean>,
    message: MutableState<String>,
    prefsManager: PreferencesManager,
    onActivationSuccess: () -> Unit
) {
    // Only the trial flag and the message are written; the purchase flag is only read as a guard.
    var isStartingTrial by startingTrial
    val isPurchasing by purchasing
    var purchaseMessage by message
    // A call made while either flow is busy does nothing.
    if (!isStartingTrial && !isPurchasing) {
        isStartingTrial = true
        purchaseMessage = ""
        scope.launch {
            // On failure the error's message or a default text is shown. The trial flag is cleared
            // after either outcome.
            LicenseApi.startTrial(prefsManager)
                .onSuccess { onActivationSuccess() }
                .onFailure { error ->
                    purchaseMessage = error.message ?: "免费试用申请失败，请稍后重试"
                }
            isStartingTrial = false
        }
    }
}

/**
 * 支付宝直接购买 (PurchaseAction)
 */
internal fun handlePurchase(
    context: Context,
    scope: CoroutineScope,
    purchasing: MutableState<Boolean>,
    startingTrial: MutableState<Boolean>,
    config: MutableState<LicensePurchaseConfig>,
    message: MutableState<String>,
    prefsManager: PreferencesManager,
    onActivationSuccess: () -> Unit
) {
    var isPurchasing by purchasing
    val isStartingTrial by startingTrial
    val purchaseConfig by config
    var purchaseMessage by message
    // Returns silently when another flow is busy or purchasing is disabled in the current config.
    if (isPurchasing || isStartingTrial || !purchaseConfig.enabled) return
    // PayTask is built from an Activity. Any other context stops here with a message, before the
    // busy flag is set.
    val activity = context as? Activity ?: run {
        purchaseMessage = "当前页面无法调起支付宝，请稍后重试"
        return
    }
    isPurchasing = true
    purchaseMessage = "正在创建支付宝订单…"
    scope.launch {
        // If the order call fails, its exception message is shown. If it succeeds but the order
        // string is blank, there is no exception and the default text is used. Either way the busy
        // flag is reset before returning.
        val orderResult = LicenseApi.createPurchaseOrder(prefsManager)
        val order = orderResult.getOrNull()
        if (order == null || order.orderString.isBlank()) {
            purchaseMessage = orderResult
                .exceptionOrNull()?.message
                ?: "支付宝订单创建失败，请稍后重试"
            isPurchasing = false
            return@launch
        }
        purchaseMessage = "正在打开支付宝…"
        // The SDK call runs on the IO dispatcher, keeping it off the main thread; the state writes
        // after it run back in the screen's scope.
        val payResult = withContext(Dispatchers.IO) {
            PayTask(activity).pay(order.orderString, true)
        }
        // Extracts the digits between the braces after resultStatus=. For a result containing
        // resultStatus={9000} the status is "9000"; a string without that pattern gives null.
        val status = Regex("resultStatus=\\{(\\d+)\\}")
            .find(payResult)
            ?.groupValues
            ?.getOrNull(1)
        // Any status other than 9000 or 8000, including null, ends the flow as not paid and clears
        // the busy flag.
        if (status != "9000" && status != "8000") {
            purchaseMessage = "支付宝未完成支付，请确认后重试"
            isPurchasing = false
            return@launch
        }
        purchaseMessage = "支付已提交，正在确认授权…"
        // Polls the server for this order ID in up to 20 rounds. A round counts only with status
        // paid, in any case, and a non-blank receipt. The 1.5 s delay runs only while success is
        // still false, so an order that never confirms spends about 20 × 1.5 = 30 s in delays
        // before giving up.
        var success = false
        repeat(20) {
            val status = LicenseApi.purchaseStatus(prefsManager, order.orderId)
                .getOrNull()
            if (status?.status.equals("paid", ignoreCase = true) && !status?.receipt.isNullOrBlank()) {
                success = true
                return@repeat
            }
            if (!success) delay(1500)
        }
        // An unconfirmed payment only shows a message and does not call onActivationSuccess. The
        // busy flag is reset after either branch.
        if (success) {
            onActivationSuccess()
        } else {
            purchaseMessage = "支付结果正在由服务器确认，请稍后重新打开此页面刷新"
        }
        isPurchasing = false
    }
}

/**
 * 激活 (ActivateAction, ActivationSubmitAction): the screen's state holders, read and written by handleActivation.
 */
internal fun handleActivation(
    scope: CoroutineScope,
    activationCode: MutableState<String>,
    errorMessage: MutableState<String>,
    isActivating: MutableState<Boolean>,
    context: Context,
    prefsManager: PreferencesManager,
    onSuccess: () -> Unit
) = handleActivation(scope, activationCode.value, { errorMessage.value = it }, { isActivating.value = it }, context, prefsManager, onSuccess)

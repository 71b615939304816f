/*
 * Shows the account screen for signing in, registering and resetting a password, keeping every
 * input and flag in remembered Compose states. Text typed into MistField inputs lands in those
 * states; submit() checks them against the current mode and launches one AppAccountApi call whose
 * Result either sets the on-screen message or calls onAuthenticated. Whenever invitationRevision
 * changes, a pending invitation token is read from PreferencesManager, which forces register mode
 * and locks the invite code. requestCode sends an email verification code and starts a resend
 * cooldown through the states the screen passes it. MistBackground, MistModeButton and MistField
 * supply the animated backdrop, the mode tabs and the labeled inputs.
 */
package com.calsatec.ui.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.data.AppAccountApi
import com.calsatec.data.PreferencesManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Palette for this screen; the internal entries can also be used by other files in the module.
 */
private val MistTop = Color(0xFFF5F7FA)
private val MistBottom = Color(0xFFEDF1F5)
internal val MistText = Color(0xFF202833)
internal val MistMuted = Color(0xFF596575)
internal val MistAccent = Color(0xFF3478F6)
private val MistAccentEnd = Color(0xFF245FDB)
internal val MistBorder = Color(0xFFD8E0E8)

/**
 * Two flags hold the mode: registerMode and resetMode, with login when both are false. Every mode
 * switch sets one flag and clears the other, so they are never true together. The caller supplies
 * invitationLoading and invitationError, which block or fail registration in the same way as the
 * screen's own invitation check.
 */
@Composable
fun AppAccountScreen(
    prefsManager: PreferencesManager,
    invitationRevision: Int = 0,
    invitationLoading: Boolean = false,
    invitationError: String = "",
    onAuthenticated: () -> Unit,
) {
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    // Read once while the screen stays in composition. The pair holds the email first and the
    // password second. A null pair leaves both fields empty and the remember box unticked; any
    // stored pair starts with the box ticked.
    val remembered = remember { prefsManager.getRememberedLoginCredentials() }
    var registerMode by remember { mutableStateOf(false) }
    // Several fields keep both the MutableState object and a delegated var, because the objects
    // are handed to change handlers and to requestCode, which write them outside this function.
    val resetModeState = remember { mutableStateOf(false) }
    var resetMode by resetModeState
    val usernameState = remember { mutableStateOf("") }
    var username by usernameState
    val emailState = remember { mutableStateOf(remembered?.first.orEmpty()) }
    var email by emailState
    val passwordState = remember { mutableStateOf(remembered?.second.orEmpty()) }
    var password by passwordState
    var rememberCredentials by remember { mutableStateOf(remembered != null) }
    val verificationCodeState = remember { mutableStateOf("") }
    var verificationCode by verificationCodeState
    val inviteCodeState = remember { mutableStateOf("") }
    var inviteCode by inviteCodeState
    val inviteTokenState = remember { mutableStateOf("") }
    var inviteToken by inviteTokenState
    var checkingInvite by remember { mutableStateOf(false) }
    var inviteResolveError by remember { mutableStateOf("") }
    var inviterName by remember { mutableStateOf("") }
    val sendingCodeState = remember { mutableStateOf(false) }
    var sendingCode by sendingCodeState
    // Seconds left before another code can be requested; 0 makes the send box clickable again.
    val resendCountdownState = remember { mutableStateOf(0) }
    var resendCountdown by resendCountdownState
    // Stays false until the API reports otherwise, so a failed check hides the code row outside
    // reset mode and drops the code requirement for registration.
    var emailEnabled by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    val successState = remember { mutableStateOf(false) }
    var success by successState
    // Keyed on Unit, so it runs once while the screen stays composed; a failure is ignored and
    // leaves emailEnabled false.
    LaunchedEffect(Unit) {
        AppAccountApi.emailVerificationEnabled().onSuccess { emailEnabled = it }
    }
    // Re-runs each time invitationRevision changes and re-reads the stored token. A non-blank
    // token forces register mode. A blank token only ends the check, so fields set by an earlier
    // run stay as they are.
    LaunchedEffect(invitationRevision) {
        inviteToken = prefsManager.pendingInvitationToken()
        // A run cancelled by a newer revision never reaches its own reset below.
        checkingInvite = false
        if (inviteToken.isNotBlank()) {
            registerMode = true
            resetMode = false
            checkingInvite = true
            inviteResolveError = ""
            // While this suspends, checkingInvite keeps both submit and the button disabled in
            // register mode. On success the invite code is filled in, and the field then shows it
            // read-only.
            AppAccountApi.resolveInvitation(inviteToken)
                .onSuccess {
                    inviteCode = it.code
                    inviterName = it.inviterName
                }
                .onFailure { inviteResolveError = it.message ?: "邀请码核验失败，请重新打开邀请链接" }
            checkingInvite = false
        }
    }
    // Rebuilt on every recomposition but from the same remembered states, so it always works on
    // their current values.
    val requestCodeAction = RequestCodeAction(scope, sendingCodeState, resendCountdownState, emailState, successState, messageState, resetModeState)
    // Both the submit button and the password field's Done key call this. The keyboard path
    // ignores the button's enabled flag, which is why the same busy checks are repeated first.
    fun submit() {
        if (loading || invitationLoading || (registerMode && checkingInvite)) return
        // An invitation error from the caller takes precedence over the local resolve error in the
        // message shown.
        if (registerMode && (inviteResolveError.isNotBlank() || invitationError.isNotBlank())) {
            success = false
            message = invitationError.ifBlank { inviteResolveError }
            return
        }
        val codeRequired = resetMode || (registerMode && emailEnabled)
        if (email.isBlank() || password.length < 8 || (codeRequired && verificationCode.length != 6) || (registerMode && username.isBlank())) {
            success = false
            message = when {
                registerMode && emailEnabled -> "请填写昵称、邮箱、6 位验证码和至少 8 位密码"
                registerMode -> "请填写昵称、邮箱和至少 8 位密码"
                resetMode -> "请填写邮箱、6 位验证码和新的密码"
                else -> "请填写邮箱和至少 8 位密码"
            }
            return
        }
        // Clearing focus dismisses the keyboard before the request starts.
        focusManager.clearFocus()
        loading = true
        message = ""
        // Each branch clears loading only after its Result is handled, so the busy guard above
        // holds for the whole request.
        scope.launch {
            if (resetMode) {
                // On success the screen returns to login mode with the email kept and the new
                // password and code cleared, so the user can sign in straight away.
                AppAccountApi.resetPassword(email, verificationCode, password).fold(
                    onSuccess = {
                        resetMode = false
                        password = ""
                        verificationCode = ""
                        success = true
                        message = "密码已重置，请使用新密码登录"
                    },
                    onFailure = { success = false; message = it.message ?: "密码重置失败，请稍后重试" },
                )
                loading = false
                return@launch
            }
            // Registration passes inviteCode and inviteToken as they stand, which is blank when
            // there is no invitation; verificationCode may also be blank when email verification
            // is off.
            val result = if (registerMode) {
                AppAccountApi.register(prefsManager, email, password, username, verificationCode, inviteCode, inviteToken)
            } else {
                AppAccountApi.login(prefsManager, email, password)
            }
            result.fold(
                onSuccess = {
                    prefsManager.clearPendingInvitation()
                    if (!registerMode && rememberCredentials) {
                        prefsManager.saveRememberedLoginCredentials(email, password)
                    } else if (!registerMode) {
                        prefsManager.clearRememberedLoginCredentials()
                    }
                    onAuthenticated()
                },
                onFailure = { success = false; message = it.message ?: "登录失败，请检查网络后重试" },
            )
            // Runs after onAuthenticated returns, so the flag is reset even if the caller keeps
            // this screen on display.
            loading = false
        }
    }

    // The content scrolls and is padded above the keyboard, so the card stays reachable while the
    // keyboard is open.
    MistBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(18.dp))
            Box(
                modifier = Modifier
                    .size(54.dp)
                    .background(Brush.linearGradient(listOf(MistAccent, MistAccentEnd)), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text("绘", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(14.dp))
            Text(
                "绘语AI",
                color = MistText,
                fontSize = 30.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            Text(
                "灵感，在此发生",
                modifier = Modifier.padding(top = 5.dp),
                color = MistMuted,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(20.dp))

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xEFFFFFFF)),
                elevation = CardDefaults.cardElevation(defaultElevation = 10.dp),
            ) {
                Column(Modifier.fillMaxWidth().padding(18.dp)) {
                    // The banner depends only on the token, not on the mode, so it stays visible
                    // in login or reset mode after the user leaves register mode.
                    if (inviteToken.isNotBlank()) {
                        Row(
                            Modifier.fillMaxWidth().background(Color(0xFFEAF8FE), RoundedCornerShape(6.dp)).padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(Modifier.size(28.dp).background(MistAccent, CircleShape), contentAlignment = Alignment.Center) {
                                Text("邀", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text("您收到了一个邀请码", color = MistText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                Text("邀请人：${inviterName.ifBlank { "好友" }}", color = MistMuted, fontSize = 11.sp)
                            }
                        }
                        Spacer(Modifier.height(16.dp))
                    }
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(Color(0xFFEAF5FA), RoundedCornerShape(7.dp))
                            .padding(4.dp),
                    ) {
                        // The login tab counts as selected only when neither flag is set, so in
                        // reset mode no tab appears selected. Tapping either tab also clears the
                        // message.
                        MistModeButton("登录", !registerMode && !resetMode, Modifier.weight(1f)) {
                            registerMode = false
                            resetMode = false
                            message = ""
                            success = false
                        }
                        MistModeButton("注册", registerMode, Modifier.weight(1f)) {
                            registerMode = true
                            resetMode = false
                            message = ""
                            success = false
                        }
                    }
                    Spacer(Modifier.height(18.dp))
                    if (registerMode) {
                        MistField(username, DisplayNameChange(usernameState), "昵称", "请输入昵称", ImeAction.Next)
                        Spacer(Modifier.height(14.dp))
                        // With a token present the field is read-only and shows the code resolved
                        // from it; without a token the user may type any code or none.
                        MistField(
                            value = inviteCode,
                            onValueChange = InviteCodeInputHandler(inviteTokenState, inviteCodeState),
                            label = if (inviteToken.isBlank()) "邀请码（选填）" else "邀请码（邀请链接已锁定）",
                            placeholder = "朋友分享的邀请码",
                            imeAction = ImeAction.Next,
                            readOnly = inviteToken.isNotBlank(),
                        )
                        Spacer(Modifier.height(14.dp))
                    }
                    MistField(
                        value = email,
                        onValueChange = EmailChange(emailState),
                        label = if (resetMode) "邮箱地址" else if (registerMode) "注册邮箱" else "邮箱或手机号",
                        placeholder = if (registerMode) "请输入邮箱" else "请输入账号",
                        keyboardType = KeyboardType.Email,
                        imeAction = if (emailEnabled || resetMode) ImeAction.Next else ImeAction.Next,
                    )
                    // The code row always appears in reset mode. In the other modes it appears
                    // only when email verification is enabled, including plain login, where submit
                    // never checks the code.
                    if (emailEnabled || resetMode) {
                        Spacer(Modifier.height(14.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Bottom,
                        ) {
                            MistField(
                                value = verificationCode,
                                onValueChange = CodeChange(verificationCodeState),
                                label = "验证码",
                                placeholder = "请输入 6 位验证码",
                                keyboardType = KeyboardType.Number,
                                imeAction = ImeAction.Next,
                                modifier = Modifier.weight(1f),
                                onDone = requestCodeAction,
                            )
                            Box(
                                modifier = Modifier
                                    .width(96.dp)
                                    .height(54.dp)
                                    .background(if (resendCountdown > 0 || sendingCode) Color(0xFFEFF6FA) else Color(0xFFEAF8FE), RoundedCornerShape(7.dp))
                                    .clickable(enabled = resendCountdown == 0 && !sendingCode, onClick = requestCodeAction)
                                    .padding(horizontal = 8.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    when {
                                        sendingCode -> "发送中"
                                        resendCountdown > 0 -> "重新发送 ${resendCountdown}s"
                                        else -> "获取验证码"
                                    },
                                    color = if (resendCountdown > 0 || sendingCode) MistMuted else MistAccent,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                    // The Done key on this field submits the form, so it shares submit's
                    // validation and busy checks.
                    MistField(
                        value = password,
                        onValueChange = PasswordChange(passwordState),
                        label = if (resetMode) "新的密码" else if (registerMode) "设置登录密码" else "登录密码",
                        placeholder = if (registerMode || resetMode) "请输入至少 8 位密码" else "请输入密码",
                        password = true,
                        imeAction = ImeAction.Done,
                        onDone = ::submit,
                    )
                    Spacer(Modifier.height(14.dp))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Both the box and its text toggle the same flag, which takes effect only
                        // when a login succeeds.
                        Box(
                            modifier = Modifier
                                .size(18.dp)
                                .background(if (rememberCredentials) MistAccent else Color.White, RoundedCornerShape(4.dp))
                                .clickable { rememberCredentials = !rememberCredentials },
                            contentAlignment = Alignment.Center,
                        ) {
                            if (rememberCredentials) Text("✓", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                        Text(
                            "记住登录信息（仅保存在本机）",
                            color = MistMuted,
                            fontSize = 11.sp,
                            modifier = Modifier.clickable { rememberCredentials = !rememberCredentials },
                        )
                    }
                    Spacer(Modifier.height(20.dp))
                    // This enabled condition mirrors the first guard in submit.
                    Button(
                        onClick = ::submit,
                        enabled = !loading && !invitationLoading && !(registerMode && checkingInvite),
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(7.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MistAccent,
                            contentColor = Color.White,
                            disabledContainerColor = MistAccent.copy(alpha = .54f),
                            disabledContentColor = Color.White.copy(alpha = .8f),
                        ),
                        contentPadding = PaddingValues(vertical = 14.dp),
                    ) {
                        // Label priority: an active request beats an invitation check, which beats
                        // the plain mode name.
                        Text(
                            when {
                                loading -> if (resetMode) "重置中…" else if (registerMode) "注册中…" else "登录中…"
                                invitationLoading || checkingInvite -> "核验邀请中…"
                                resetMode -> "重置密码"
                                registerMode -> "注册"
                                else -> "登录"
                            },
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // The "forgot password" link appears only in login mode, and it clears
                    // registerMode when it enters reset mode.
                    if (!registerMode && !resetMode) {
                        Text(
                            "忘记密码？",
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 10.dp)
                                .clickable {
                                    resetMode = true
                                    registerMode = false
                                    message = ""
                                    success = false
                                }
                                .padding(vertical = 6.dp),
                            color = MistAccent,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // Leaving reset mode this way lands in login mode, because registerMode is
                    // already false while resetMode is true.
                    if (resetMode) {
                        Text(
                            "返回登录",
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 10.dp)
                                .clickable {
                                    resetMode = false
                                    message = ""
                                    success = false
                                }
                                .padding(vertical = 6.dp),
                            color = MistAccent,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // success selects the accent color for confirmations such as a sent code or a
                    // reset password; every failure path sets success to false before writing the
                    // message.
                    if (message.isNotBlank()) {
                        Text(
                            message,
                            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                            color = if (success) MistAccent else Color(0xFFE0565A),
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }

            Text(
                "登录即代表你同意 用户协议 与 隐私政策",
                modifier = Modifier.padding(top = 14.dp, bottom = 8.dp),
                color = MistMuted,
                fontSize = 11.sp,
            )
        }
    }
}

/** The code request of the sign-in screen's send box; the states are the screen's. */
internal fun requestCode(
    scope: CoroutineScope,
    sendingCodeState: MutableState<Boolean>,
    cooldown: MutableState<Int>,
    emailState: MutableState<String>,
    successState: MutableState<Boolean>,
    messageState: MutableState<String>,
    resetModeState: MutableState<Boolean>,
) {
    var sendingCode by sendingCodeState
    var resendCountdown by cooldown
    val email by emailState
    var success by successState
    var message by messageState
    val resetMode by resetModeState
    // Repeated taps during a send or a cooldown return without any effect.
    if (sendingCode || resendCountdown > 0) return
    // Only a minimal shape check is made: the text must be non-blank and contain '@'. For example,
    // "user" fails and "a@" passes.
    if (email.isBlank() || !email.contains('@')) {
        success = false
        message = "请先填写正确的邮箱"
        return
    }
    sendingCode = true
    message = ""
    scope.launch {
        // The purpose string depends on resetMode alone, so a request from login or register mode
        // asks for the "register" purpose.
        AppAccountApi.sendEmailCode(email, if (resetMode) "reset" else "register").fold(
            onSuccess = { text ->
                success = true
                message = text
                resendCountdown = 60
                launch {
                    cooldownCountdown(cooldown)
                }
            },
            onFailure = { success = false; message = it.message ?: "验证码发送失败，请稍后重试" },
        )
        // Runs as soon as fold returns, because launch does not wait for the child; after that,
        // only the cooldown keeps the send box blocked.
        sendingCode = false
    }
}

@Composable
private fun MistBackground(content: @Composable () -> Unit) {
    // One infinite transition drives all the motion: progress runs from 0 to 1 over 6.5 s and then
    // back, a 13 s cycle.
    val transition = rememberInfiniteTransition(label = "mist")
    val progress = transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(6_500), RepeatMode.Reverse),
        label = "mistMotion",
    )
    Box(
        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(MistTop, MistBottom))),
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // As progress rises, the upper circle drifts left from 0.78 to 0.73 of the width while
            // the lower one drifts right from 0.18 to 0.23, so the two move in opposite
            // directions.
            drawCircle(
                color = Color(0x4076A7FF),
                radius = size.minDimension * .34f,
                center = Offset(size.width * (.78f - progress.value * .05f), size.height * .24f),
            )
            drawCircle(
                color = Color(0x2E3478F6),
                radius = size.minDimension * .38f,
                center = Offset(size.width * (.18f + progress.value * .05f), size.height * .82f),
            )
            // Small drifting dots; the vertical position wraps around the canvas height.
            repeat(32) { index ->
                val x = (index * 73 % 101) / 100f * size.width
                // Each dot drifts by 8 to 12 px depending on index % 5. Because progress reverses,
                // the dots move down and then back up.
                val y = (index * 47 % 97) / 100f * size.height + progress.value * (8f + index % 5)
                drawCircle(
                    color = if (index % 3 == 0) Color(0x3D245FDB) else Color(0x283478F6),
                    radius = 1.2f + (index % 3) * .45f,
                    center = Offset(x, y.mod(size.height)),
                )
            }
        }
        // The content is composed after the canvas, so it is drawn on top of the backdrop.
        content()
    }
}

@Composable
internal fun MistModeButton(
    text: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The selected tab is drawn as a white rounded pill over the row's tinted background; an
    // unselected tab is transparent and shows that tint.
    Box(
        modifier = modifier
            .height(40.dp)
            .background(if (selected) Color.White else Color.Transparent, RoundedCornerShape(6.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (selected) MistAccent else MistMuted,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        )
    }
}

@Composable
private fun MistField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    imeAction: ImeAction,
    keyboardType: KeyboardType = KeyboardType.Text,
    password: Boolean = false,
    modifier: Modifier = Modifier,
    readOnly: Boolean = false,
    onDone: () -> Unit = {},
) {
    // Keyed on value, so a fresh state starting at false is created whenever the text changes; a
    // revealed password is masked again after the next edit.
    val visibleState = remember(value) { mutableStateOf(false) }
    val visible by visibleState
    Column(modifier) {
        Text(
            label,
            color = Color(0xFF454D5B),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 2.dp, bottom = 6.dp),
        )
        // onValueChange is passed straight through, so whatever the caller's handler writes to its
        // state is what the field shows next.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            readOnly = readOnly,
            placeholder = { Text(placeholder, color = Color(0xFF737C89), fontSize = 14.sp) },
            singleLine = true,
            visualTransformation = if (password && !visible) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
            keyboardActions = KeyboardActions(onDone = { onDone() }),
            trailingIcon = {
                if (password) {
                    IconButton(onClick = PasswordVisibilityToggle(visibleState), content = PasswordToggleLabel(visibleState))
                }
            },
            shape = RoundedCornerShape(7.dp),
            modifier = Modifier.fillMaxWidth().height(54.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = MistText,
                unfocusedTextColor = MistText,
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color(0xD9FFFFFF),
                focusedBorderColor = MistAccent,
                unfocusedBorderColor = MistBorder,
                cursorColor = MistAccent,
            ),
        )
    }
}

// State reads and writes of the sign-in screen, as its change handlers and labels call them.
internal fun setEmail(state: MutableState<String>, value: String) { state.value = value }
internal fun setPassword(state: MutableState<String>, value: String) { state.value = value }
internal fun setCode(state: MutableState<String>, value: String) { state.value = value }
internal fun setDisplayName(state: MutableState<String>, value: String) { state.value = value }
internal fun isPasswordVisible(state: MutableState<Boolean>): Boolean = state.value
internal fun setPasswordVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * A value above 0 in the screen's resendCountdownState disables the send box and appears in its
 * label as the remaining seconds.
 */
internal fun cooldownSeconds(state: MutableState<Int>): Int = state.value
internal fun setCooldownSeconds(state: MutableState<Int>, value: Int) { state.value = value }

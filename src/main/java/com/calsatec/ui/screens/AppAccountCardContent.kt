/*
 * Renders the account card that switches between login, registration and password-reset forms.
 * Every input and flag comes from a MutableState the caller owns, so the caller reads what was
 * typed and drives loading, cooldown, invite checks and messages. The actual login, register,
 * reset and code-sending work happens only in onSubmit and onSendCode; this composable just calls
 * them. It gates those buttons on the submitting, loading, cooldown and invite states, and the
 * remember-login choice is written straight into PreferencesManager.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calsatec.data.PreferencesManager

// AppAccountScreen 登录/注册卡片内容。
// 登录 vs 注册双模式：顶部分段、验证码、邀请码注册；另有找回密码模式。
@Composable
internal fun AppAccountCardContent(
  inviteTokenState: MutableState<String>,
  inviteCodeState: MutableState<String>,
  displayNameState: MutableState<String>,
  emailState: MutableState<String>,
  passwordState: MutableState<String>,
  invitationLoading: Boolean,
  invitationError: String,
  verificationEnabledState: MutableState<Boolean>,
  resetModeState: MutableState<Boolean>,
  messageState: MutableState<String>,
  successMessageState: MutableState<Boolean>,
  registerModeState: MutableState<Boolean>,
  focus: FocusManager,
  inviterNameState: MutableState<String>,
  codeState: MutableState<String>,
  sendingCodeState: MutableState<Boolean>,
  cooldownState: MutableState<Int>,
  submittingState: MutableState<Boolean>,
  inviteCheckingState: MutableState<Boolean>,
  inviteFailureState: MutableState<String>,
  prefsManager: PreferencesManager,
  rememberLoginState: MutableState<Boolean>,
  onSubmit: () -> Unit,
  onSendCode: () -> Unit,
) {
  // The val delegates are only read here, while the var delegates are written by handlers below,
  // so every edit lands in the caller's state objects.
  val inviteToken by inviteTokenState
  var inviteCode by inviteCodeState
  var displayName by displayNameState
  var email by emailState
  var password by passwordState
  val verificationEnabled by verificationEnabledState
  var isResetMode by resetModeState
  var message by messageState
  val isSuccess by successMessageState
  var isRegisterMode by registerModeState
  val inviterName by inviterNameState
  var code by codeState
  val sendingCode by sendingCodeState
  val cooldown by cooldownState
  val isSubmitting by submittingState
  val inviteChecking by inviteCheckingState
  val inviteFailure by inviteFailureState
  var rememberLogin by rememberLoginState

  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(18.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    // In reset mode the tab row is replaced by a title, so the user can leave reset mode only
    // through the back button at the bottom.
    if (!isResetMode) {
      Row(
        Modifier
          .fillMaxWidth()
          .background(Color(0xC7E2E8F2), RoundedCornerShape(7.dp))
          .padding(4.dp),
        verticalAlignment = Alignment.Top,
      ) {
        // Each tab also clears the shared message, so an error from one mode does not carry over
        // into the other.
        MistModeButton("登录", !isRegisterMode, Modifier.weight(1f)) {
          isRegisterMode = false; message = ""; isResetMode = false
        }
        MistModeButton("注册", isRegisterMode, Modifier.weight(1f)) {
          isRegisterMode = true; message = ""; isResetMode = false
        }
      }
    } else {
      Text(
        "找回密码",
        color = MistText,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
      )
      Text(
        "使用邮箱验证码设置新密码",
        color = MistMuted,
        fontSize = 12.sp,
      )
    }

    // The invite code, nickname and inviter line appear only in register mode; their states keep
    // their values while hidden.
    if (isRegisterMode) {
      MistField(
        value = inviteCode,
        onValueChange = {
          // 邀请链接带来的邀请码不可修改
          if (inviteToken.isBlank()) {
            // This check works together with disabled below: while a token is present, the value
            // stays whatever the caller placed in inviteCodeState.
            inviteCode = it
          }
        },
        label = if (inviteToken.isBlank()) "邀请码（选填）" else "邀请码（邀请链接已锁定）",
        placeholder = "朋友分享的邀请码",
        imeAction = ImeAction.Next,
        disabled = !inviteToken.isBlank(),
        onNext = { focus.moveFocus(FocusDirection.Down) },
      )
      MistField(
        value = displayName,
        onValueChange = { displayName = it },
        label = "昵称",
        placeholder = "输入你的昵称",
        imeAction = ImeAction.Next,
        onNext = { focus.moveFocus(FocusDirection.Down) },
      )
      // The inviter line is shown only once the caller has filled inviterNameState.
      if (inviterName.isNotBlank()) {
        Text("邀请人：$inviterName · 注册后自动绑定", color = MistAccent, fontSize = 12.sp)
      }
    }

    MistField(
      value = email,
      onValueChange = { email = it },
      label = "邮箱",
      placeholder = "name@example.com",
      imeAction = ImeAction.Next,
      keyboardType = KeyboardType.Email,
      onNext = { focus.moveFocus(FocusDirection.Down) },
    )

    // The code row always appears in reset mode, appears in register mode only when verification
    // is enabled, and never appears in login mode. For example, register mode with verification
    // off shows no code field.
    if (isResetMode || (isRegisterMode && verificationEnabled)) {
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
        MistField(
          value = code,
          onValueChange = { code = it },
          label = "邮箱验证码",
          placeholder = "6 位验证码",
          imeAction = ImeAction.Next,
          keyboardType = KeyboardType.Number,
          modifier = Modifier.weight(1f),
          onNext = { focus.moveFocus(FocusDirection.Down) },
        )
        Button(
          onClick = { onSendCode() },
          enabled = !sendingCode && cooldown == 0,
          modifier = Modifier.height(48.dp),
          shape = RoundedCornerShape(7.dp),
          colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFFEAF1FF),
            contentColor = MistAccent,
            disabledContainerColor = Color(0xFFEDF0F4),
            disabledContentColor = MistMuted,
          ),
        ) { Text("发送验证码") }
      }
    }

    // The keyboard Done action clears focus and then calls onSubmit directly, without going
    // through the submit button.
    MistField(
      value = password,
      onValueChange = { password = it },
      label = "密码",
      placeholder = "至少 8 位密码",
      imeAction = ImeAction.Done,
      keyboardType = KeyboardType.Password,
      visualPassword = true,
      onNext = { focus.clearFocus(); onSubmit() },
    )

    // The remember-login row appears only in plain login mode.
    if (!isRegisterMode && !isResetMode) {
      Row(
        Modifier
          .clickable(enabled = !isSubmitting) {
            rememberLogin = !rememberLogin
            prefsManager.rememberPassword = rememberLogin
          },
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Checkbox(
          checked = rememberLogin,
          onCheckedChange = {
            rememberLogin = it
            prefsManager.rememberPassword = it
          },
          enabled = !isSubmitting,
          colors = CheckboxDefaults.colors(
            checkedColor = MistAccent,
            uncheckedColor = MistBorder,
            checkmarkColor = Color.White,
          ),
        )
        Text("记住账号和密码", color = MistMuted, fontSize = 12.sp)
      }
    }

    // successMessageState decides the color: accent for success, red otherwise.
    if (message.isNotBlank()) {
      Text(
        message,
        color = if (isSuccess) MistAccent else Color(0xFFD9475C),
        fontSize = 12.sp,
      )
    }
    // The progress text shows while either the caller's invitation load or the invite check is
    // running.
    if (invitationLoading || inviteChecking) {
      Text("正在核验邀请链接…", color = MistMuted, fontSize = 12.sp)
    }
    // invitationError takes precedence. For example, if invitationError is blank and inviteFailure
    // is "x", the red line shows "x".
    val inviteFail = invitationError.ifBlank { inviteFailure }
    if (inviteFail.isNotBlank()) {
      Text(inviteFail, color = Color(0xFFD9475C), fontSize = 12.sp)
    }
    // The button label reads register only in register mode, and login otherwise, including in
    // reset mode.
    Button(
      onClick = { onSubmit() },
      modifier = Modifier
        .fillMaxWidth()
        .height(50.dp),
      enabled = !isSubmitting && !invitationLoading && (!isRegisterMode || (!inviteChecking && inviteFail.isBlank())),
      shape = RoundedCornerShape(7.dp),
      colors = ButtonDefaults.buttonColors(
        containerColor = MistAccent,
        contentColor = Color.White,
      ),
    ) { Text(if (isRegisterMode) "注册" else "登录") }
    // The forgot-password link enters reset mode and clears the message. In register mode neither
    // link is shown.
    if (!isRegisterMode && !isResetMode) {
      TextButton(
        onClick = { isResetMode = true; message = "" },
        modifier = Modifier.align(Alignment.CenterHorizontally),
        enabled = !isSubmitting,
      ) { Text("忘记密码") }
    } else if (isResetMode) {
      // Returning clears reset mode and the message, which brings the login tabs back.
      TextButton(
        onClick = { isResetMode = false; message = "" },
        modifier = Modifier.align(Alignment.CenterHorizontally),
        enabled = !isSubmitting,
      ) { Text("返回登录") }
    }
  }
}

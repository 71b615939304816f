/*
 * Validates the account edit form for the given kind and, if it passes, runs save in a coroutine
 * while busy is set; the string save returns becomes the error text.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AccountEditConfirm(
    private val kind: String,
    private val scope: CoroutineScope,
    private val name: MutableState<String>,
    private val next: MutableState<String>,
    private val current: MutableState<String>,
    private val confirm: MutableState<String>,
    private val error: MutableState<String>,
    private val save: suspend (String, String, String) -> String,
    private val busy: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Checks run in order and the first failure wins. For "密码", a 7-character new password
        // fails before the confirm match is tested. Any kind other than "昵称" or "密码" always
        // passes.
        error.value =
            if (kind == "昵称" && name.value.trim().isBlank()) {
                "请输入昵称"
            } else if (kind == "密码" && (next.value.length < 8 || current.value.isBlank())) {
                "请填写当前密码和至少8位新密码"
            } else if (kind == "密码" && next.value != confirm.value) {
                "两次新密码不一致"
            } else {
                ""
            }
        if (error.value.isBlank()) {
            scope.launch {
                busy.value = true
                error.value = save(name.value.trim(), current.value, next.value)
                busy.value = false
            }
        }
    }
}

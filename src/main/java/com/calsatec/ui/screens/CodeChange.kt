package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Pasted text such as "12 34-56a7" is stored as "123456".
 */
internal class CodeChange(private val code: MutableState<String>) : (String) -> Unit {
    // Keeps only digits, at most six of them.
    override fun invoke(it: String) = setCode(code, it.filter { c -> c.isDigit() }.take(6))
}

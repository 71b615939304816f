/*
 * Closes the detail view by resetting the selected JSON entry to null.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class CreditsClearDetail(
    private val detail: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        detail.value = null
    }
}

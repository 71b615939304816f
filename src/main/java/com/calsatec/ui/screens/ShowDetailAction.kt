package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.Unit
import kotlin.jvm.functions.Function0
import org.json.JSONObject

private class ShowDetailAction(
    private val entry: JSONObject,
    private val detail: MutableState<JSONObject?>
) : Function0<Unit> {

    override fun invoke() {
        // Stores the same entry reference, not a copy.
        detail.value = entry
    }
}

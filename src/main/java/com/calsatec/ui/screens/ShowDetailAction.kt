/*
 * Click callback that selects an entry for detail display by writing it into the nullable detail
 * state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.Unit
import org.json.JSONObject

internal class ShowDetailAction(
    private val entry: JSONObject,
    private val detail: MutableState<JSONObject?>
) : Function0<Unit> {

    override fun invoke() {
        // The reference is stored, not a copy, so later changes to entry show through detail.
        detail.value = entry
    }
}

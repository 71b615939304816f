package com.calsatec.ui.screens

import android.content.Context
import kotlin.Unit
import kotlin.jvm.functions.Function0
import org.json.JSONObject

private class CopyCodeAction(
    private val data: JSONObject,
    private val context: Context
) : Function0<Unit> {

    override fun invoke() {
        // optString returns an empty string instead of throwing when "code" is absent.
        copy(context, data.optString("code"))
    }
}

/*
 * Click callback that copies the JSON object's "code" field to the clipboard through
 * copyToClipboard.
 */
package com.calsatec.ui.screens

import android.content.Context
import kotlin.Unit
import org.json.JSONObject

internal class CopyCodeAction(
    private val data: JSONObject,
    private val context: Context
) : Function0<Unit> {

    override fun invoke() {
        // When "code" is missing, optString gives an empty string rather than throwing.
        copyToClipboard(context, data.optString("code"))
    }
}

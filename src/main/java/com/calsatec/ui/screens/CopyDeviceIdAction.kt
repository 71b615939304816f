/*
 * A click callback that copies one fixed device ID through copyDeviceId, using the captured
 * context.
 */
package com.calsatec.ui.screens

import android.content.Context

internal class CopyDeviceIdAction(
    private val context: Context,
    private val deviceId: String,
) : () -> Unit {
    override fun invoke() {
        copyDeviceId(context, deviceId)
    }
}

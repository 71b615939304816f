/*
 * Runs as a coroutine body, usually launched from a scope, and shows a short toast saying either
 * "saved to album" or "save failed". The scope argument is not used.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.CoroutineScope

internal class SaveResultToastCoroutine constructor(
    private val context: Context,
    private val success: Boolean
) : suspend (CoroutineScope) -> Unit {
    public override suspend operator fun invoke(scope: CoroutineScope) {
        Toast.makeText(context, if (success) "已保存到相册" else "保存失败", Toast.LENGTH_SHORT).show()
    }
}

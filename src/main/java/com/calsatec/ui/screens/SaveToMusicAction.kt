/*
 * Click handler that keeps a file, a context and the format and status states, and passes them to
 * saveToMusic when invoked.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

private class SaveToMusicAction(
    private val f: File,
    private val context: Context,
    private val format: MutableState<String>,
    private val status: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        saveToMusic(context, format, status, f)
    }
}

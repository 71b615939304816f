/*
 * Builds the cleanup result for the viewer's insets effect. On dispose it shows the system bars
 * again, and does nothing when there is no controller.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

fun fullscreenImageViewerInsetsDisposable(controller: WindowInsetsControllerCompat?): DisposableEffectResult =
    object : DisposableEffectResult {
        override fun dispose() {
            controller?.show(WindowInsetsCompat.Type.systemBars())
        }
    }

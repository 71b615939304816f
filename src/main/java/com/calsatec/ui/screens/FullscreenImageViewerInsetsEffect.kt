/*
 * Builds the body of a Compose DisposableEffect that hides the system bars while the viewer is
 * open, and lets a swipe bring them back for a while. The controller comes from the dialog window
 * when there is one, otherwise from the view. The returned result shows the bars again when the
 * effect is disposed.
 */
package com.calsatec.ui.screens

import android.view.View
import android.view.Window

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

fun fullscreenImageViewerInsetsEffect(dialogWindow: Window?, view: View): DisposableEffectScope.() -> DisposableEffectResult =
    {
        // Prefer the dialog window's controller, fall back to the view's
        val controller =
            dialogWindow?.let { window ->
                WindowCompat.getInsetsController(window, window.decorView)
            } ?: ViewCompat.getWindowInsetsController(view)
        
        controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller?.hide(WindowInsetsCompat.Type.systemBars())
        
        fullscreenImageViewerInsetsDisposable(controller)
    }

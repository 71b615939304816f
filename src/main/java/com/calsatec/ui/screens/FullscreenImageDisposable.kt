/*
 * Returned from a DisposableEffect, so leaving composition shows the status and navigation bars
 * again; with a null controller, dispose does nothing.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * 释放时恢复系统栏。
 */
class FullscreenImageDisposable(private val controller: WindowInsetsControllerCompat?) : DisposableEffectResult {
    override fun dispose() {
        controller?.show(WindowInsetsCompat.Type.systemBars())
    }
}

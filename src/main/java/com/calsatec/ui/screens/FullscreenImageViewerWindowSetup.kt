/*
 * Returns a setup action for the dialog window. It makes the window fill the screen with a
 * transparent, undimmed background, and lets content draw behind the system bars, which are
 * painted black. A null window is skipped.
 */
package com.calsatec.ui.screens

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.Window
import android.view.WindowManager

import androidx.core.view.WindowCompat

fun fullscreenImageViewerWindowSetup(dialogWindow: Window?): () -> Unit =
    {
        dialogWindow?.let { window ->
            window.setLayout(MATCH_PARENT, MATCH_PARENT)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            
            WindowCompat.setDecorFitsSystemWindows(window, false)
            
            window.statusBarColor = Color.BLACK
            window.navigationBarColor = Color.BLACK
        }
    }

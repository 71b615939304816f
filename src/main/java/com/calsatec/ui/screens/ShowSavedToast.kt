/*
 * Shows a short toast with a fixed message; invoke is suspend but never suspends.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.widget.Toast

private class ShowSavedToast(private val context: Context) {
  suspend operator fun invoke() {
    Toast.makeText(context, "已保存到相册", Toast.LENGTH_SHORT).show()
  }
}

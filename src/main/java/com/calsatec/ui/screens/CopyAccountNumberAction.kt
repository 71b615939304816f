/*
 * Makes a click handler that copies the account number to the clipboard and confirms with a short
 * toast.
 */
package com.calsatec.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import com.calsatec.data.BillingDisplay

/**
 * The safe call skips the clipboard write when getSystemService returns null.
 */
fun copyAccountNumberAction(context: Context, accountNo: String): () -> Unit = {
    val clipboard = context.getSystemService(ClipboardManager::class.java)
    clipboard?.setPrimaryClip(
        ClipData.newPlainText(BillingDisplay.label("积分账户号"), accountNo)
    )
    Toast.makeText(context, "积分账户号已复制", Toast.LENGTH_SHORT).show()
}

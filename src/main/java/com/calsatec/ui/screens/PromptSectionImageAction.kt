/*
 * File-private callback object that takes a Uri and ignores it.
 */
package com.calsatec.ui.screens

import android.net.Uri

private object PromptSectionImageAction : (Uri) -> Unit {
    override fun invoke(it: Uri) = Unit
}

/*
 * Key selector that maps each export file to its id string.
 */
package com.calsatec.ui.screens

import com.calsatec.data.UnifiedAppApi.ChatExportFile

private object ChatFileExportIdSelector : (ChatExportFile) -> String {
    override fun invoke(file: ChatExportFile): String = file.id
}

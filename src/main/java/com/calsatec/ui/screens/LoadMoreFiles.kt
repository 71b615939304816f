package com.calsatec.ui.screens

import androidx.compose.runtime.MutableIntState
import com.calsatec.data.UnifiedAppApi
import kotlin.math.min

// Shows up to 20 more files, capped at the number of filtered files.
internal class LoadMoreFiles(
    private val filteredFiles: List<UnifiedAppApi.ChatExportFile>,
    private val loadedCountState: MutableIntState
) : Function0<Unit> {
    override fun invoke() {
        // With 45 filtered files and 40 shown, this gives 45, not 60; a count above the list size
        // also drops to it.
        loadedCountState.intValue = min(filteredFiles.size, loadedCountState.intValue + 20)
    }
}

/*
 * Zero-argument callback that starts a coroutine in the given scope to run loadCatalog with the
 * shared loading, error and catalog states, so a plain click handler can start loading without
 * suspending.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedPublicModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("FunctionName")
private class LoadCatalogLauncher(
    private val scope: CoroutineScope,
    private val prefsManager: PreferencesManager,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val catalog: MutableState<List<UnifiedPublicModel>>
) : () -> Unit {
    override fun invoke() {
        // launch returns at once, so invoke finishes before loadCatalog completes.
        scope.launch { loadCatalog(prefsManager, loading, error, catalog) }
    }
}

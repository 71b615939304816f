/*
 * Packages a catalog reload as a no-argument callback, so it can be passed wherever a () -> Unit
 * is expected.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedPublicModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CatalogLoader(
    private val scope: CoroutineScope,
    private val prefsManager: PreferencesManager,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val catalog: MutableState<List<UnifiedPublicModel>>,
) : () -> Unit {
    override fun invoke() {
        // Each call launches a separate coroutine; repeated calls are not merged or cancelled
        // here.
        scope.launch { loadCatalog(prefsManager, loading, error, catalog) }
    }
}

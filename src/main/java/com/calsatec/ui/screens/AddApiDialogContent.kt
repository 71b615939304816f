/*
 * Wraps the dialog body in a rounded card that spans the full width and 88% of the available
 * height. The constructor takes the form, fetch and test state, the coroutine scope and job
 * holder, the preferences manager, the context, and the onDismiss and onSave callbacks. All of
 * these are forwarded unchanged to AddApiDialogBody, which is called inside the card. This class
 * reads and writes none of that state itself.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import com.calsatec.data.PreferencesManager
import com.calsatec.model.ApiConfig
import com.calsatec.model.DiscoveredModelInfo
import com.calsatec.ui.components.clearFocusOnBackgroundTap
import com.calsatec.ui.theme.darkBackground2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Callable holder in the same style as the other dialog pieces: construct it with caller-owned
 * state, then call it with no arguments during composition.
 */
internal class AddApiDialogContent
    (
    private val focusManager: FocusManager,
    private val existingConfig: ApiConfig?,
    private val defaultType: String,
    private val name: MutableState<String>,
    private val baseUrl: MutableState<String>,
    private val apiKey: MutableState<String>,
    private val protocol: MutableState<String>,
    private val isTesting: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val isFetching: MutableState<Boolean>,
    private val modelFetchStatus: MutableState<String>,
    private val modelFetchJob: MutableState<Job?>,
    private val errorMessage: MutableState<String>,
    private val prefsManager: PreferencesManager,
    private val modelList: MutableState<List<String>>,
    private val modelDetails: MutableState<List<DiscoveredModelInfo>>,
    private val unclassifiedDetails: MutableState<List<DiscoveredModelInfo>>,
    private val selectedModel: MutableState<String>,
    private val context: Context,
    private val manualModelInput: MutableState<String>,
    private val modelSearchQuery: MutableState<String>,
    private val pendingCategoryModel: MutableState<DiscoveredModelInfo?>,
    private val onDismiss: () -> Unit,
    private val onSave: (ApiConfig) -> Unit
) {
    @Composable
    operator fun invoke() {
        // fillMaxHeight(0.88f) takes 88% of the incoming maximum height, for example 704.dp of an
        // 800.dp constraint. clearFocusOnBackgroundTap is attached with the focus manager passed
        // in.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.88f)
                .clearFocusOnBackgroundTap(focusManager),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = darkBackground2)
        ) {
            // AddApiDialogBody(...) is evaluated on every recomposition of this card, and the
            // trailing () calls its result at once. Without that call, nothing from the body would
            // be composed.
            AddApiDialogBody(
                existingConfig = existingConfig,
                defaultType = defaultType,
                name = name,
                baseUrl = baseUrl,
                apiKey = apiKey,
                protocol = protocol,
                isTesting = isTesting,
                scope = scope,
                isFetching = isFetching,
                modelFetchStatus = modelFetchStatus,
                modelFetchJob = modelFetchJob,
                errorMessage = errorMessage,
                prefsManager = prefsManager,
                modelList = modelList,
                modelDetails = modelDetails,
                unclassifiedDetails = unclassifiedDetails,
                selectedModel = selectedModel,
                context = context,
                manualModelInput = manualModelInput,
                modelSearchQuery = modelSearchQuery,
                pendingCategoryModel = pendingCategoryModel,
                onDismiss = onDismiss,
                onSave = onSave
            )()
        }
    }
}

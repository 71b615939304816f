/*
 * Draws the model picker dialog's card: a Surface with rounded corners in
 * ModelPickerColors.surface, whose body is VideoModelPickerSurfaceContent. The class holds no
 * logic of its own. It carries the picker's state and inputs into the content unchanged. The
 * query, selectedGroup, showCreditDetails and creditWallet values are MutableState objects, so the
 * content and the small callback classes that write them (query change, group change, credit
 * details) all share the same state, and a write from one of them recomposes the readers. The
 * models list, grouping map, selection and onSelect end up in VideoModelPickerList to build the
 * rows.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calsatec.data.CreditWallet
import com.calsatec.data.PublicModelGroup
import com.calsatec.model.MotionApiConfig
import com.calsatec.ui.components.ModelPickerColors

internal class VideoModelPickerSurface(
    private val query: MutableState<String>,
    private val groupOptions: List<Pair<String, String>>,
    private val selectedGroup: MutableState<String>,
    private val models: List<Pair<MotionApiConfig, String>>,
    private val pickerListState: LazyListState,
    private val onDismiss: () -> Unit,
    private val apis: List<MotionApiConfig>,
    private val modelEntries: List<Pair<MotionApiConfig, String>>,
    private val showCreditDetails: MutableState<Boolean>,
    private val creditWallet: MutableState<CreditWallet?>,
    private val modelGroups: Map<String, PublicModelGroup>,
    private val selectedApi: MotionApiConfig?,
    private val onSelect: (MotionApiConfig, String) -> Unit,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // The Surface is left as it is when the change flags report no change and the composer can
        // skip. Changes inside the MutableState values still recompose the content that reads
        // them.
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1563243759, changed, -1,
                        "com.calsatec.ui.screens.VideoModelPickerDialog.<anonymous>.<anonymous> (VideoCenterScreen.kt:7306)")
            }
            // The card takes 92% of the available width and 90% of the available height, so a
            // margin of the dialog's backdrop stays visible around it.
            Surface(
                    Modifier.fillMaxWidth(0.92f).fillMaxHeight(0.9f),
                    RoundedCornerShape(16.dp),
                    ModelPickerColors.surface,
                    0L,
                    0.dp,
                    0.0f,
                    null,
                    composableLambda(composer, 1645602698, true,
                            VideoModelPickerSurfaceContent(query, groupOptions, selectedGroup, models,
                                    pickerListState, onDismiss, apis, modelEntries, showCreditDetails,
                                    creditWallet, modelGroups, selectedApi, onSelect)),
                    composer, 12607494, 104)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}

/*
 * Renders one selectable row of the video model picker: a column that holds a compact card with
 * the model name, price text, capability text and badges, plus token price details for
 * server-managed models billed per token. It is used as lazy list item content. Each call works
 * out whether this row matches the current selection, builds the column's layout node through the
 * composer, and fills it with the card. A tap on the card runs VideoModelPickerSelect, which
 * passes this row's api and model to onSelect. Every group opened on the composer is closed in
 * reverse order at the end.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentCompositeKeyHash
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.Updater
import androidx.compose.runtime.SkippableUpdater
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.modifierMaterializerOf
import androidx.compose.ui.node.ComposeUiNode

import com.calsatec.data.videoModelCapabilityText
import com.calsatec.data.videoModelPriceText
import com.calsatec.model.MotionApiConfig
import com.calsatec.ui.components.CompactModelPickerCard

/**
 * VideoModelPickerList creates one instance per model entry and adds it as a lazy item keyed by
 * api.id plus ":" plus model, so each entry keeps its own selection and click target.
 */
internal class VideoModelPickerEntry(
    private val selectedApi: MotionApiConfig?,
    private val api: MotionApiConfig,
    private val model: String,
    private val onSelect: (MotionApiConfig, String) -> Unit,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // The body is skipped when the change flags show no relevant input change and the composer
        // allows skipping, so the card keeps its last output.
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1634350015, changed, -1,
                        "com.calsatec.ui.screens.VideoModelPickerDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (VideoCenterScreen.kt:7387)")
            }
            // A row counts as selected only when both the api id and the model name match. When
            // selectedApi is null, the model name, a non-null String, is compared with null, so no
            // row is selected.
            val isSelected = selectedApi?.id == api.id && model == selectedApi?.selectedModel
            // This is the start of the Column group. It is closed by the endReplaceableGroup near
            // the end, and the layout group opened below nests inside it.
            composer.startReplaceableGroup(-483455358)
            sourceInformation(composer, "CC(Column)P(2,3,1)75@3779L61,76@3845L133:Column.kt#2w3rfo")
            val modifier: Modifier = Modifier
            // Children are stacked top to bottom and aligned to the start edge. This is the card,
            // then the optional token details.
            val policy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
            composer.startReplaceableGroup(-1323940314)
            sourceInformation(composer, "CC(Layout)P(!1,2)77@3132L23,79@3222L420:Layout.kt#80mrfh")
            val currentCompositeKeyHash = currentCompositeKeyHash(composer, 0)
            val currentCompositionLocalMap = composer.currentCompositionLocalMap
            val constructor = ComposeUiNode.Constructor
            val materializer = modifierMaterializerOf(modifier)
            // The node below can only be built through an applier of the expected kind. Any other
            // applier goes to invalidApplier.
            if (composer.applier !is Applier<*>) {
                invalidApplier()
            }
            composer.startReusableNode()
            // On first composition a new layout node is created. Later recompositions reuse the
            // node already in that slot.
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val composer1 = Updater.constructor_impl(composer)
            Updater.set_impl_2(composer1, policy, ComposeUiNode.SetMeasurePolicy)
            Updater.set_impl_2(composer1, currentCompositionLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The key hash is stored in the slot and pushed to the node only on insert or when it
            // differs from the stored value, which avoids redundant node updates.
            if (composer1.inserting || composer1.rememberedValue() != currentCompositeKeyHash) {
                composer1.updateRememberedValue(currentCompositeKeyHash)
                composer1.apply(currentCompositeKeyHash, setCompositeKeyHash)
            }
            // Applies the (empty) modifier chain to the node before its children are emitted.
            materializer(SkippableUpdater.box_impl(SkippableUpdater.constructor_impl(composer)), composer, 0)
            composer.startReplaceableGroup(2058660585)
            sourceInformationMarkerStart(composer, 276693570, "C77@3893L9:Column.kt#2w3rfo")
            val scope: ColumnScope = ColumnScopeInstance
            val serverManaged = api.serverManaged
            // Price text is only shown for server-managed (built-in) models
            val priceText: String = if (serverManaged) {
                // A missing resolution credits map is passed as an empty map, so
                // videoModelPriceText always receives a non-null map.
                videoModelPriceText(
                        api.builtInBillingMode,
                        api.builtInCreditsPerSecond,
                        api.builtInCreditsPerUse,
                        api.builtInPriceConfigured,
                        api.builtInVideoTokens,
                        api.builtInResolutionCredits ?: emptyMap())
            } else {
                ""
            }
            // For server-managed apis the capability text has three label prefixes removed and
            // each space replaced by a padded separator. Other apis get an empty capability
            // string.
            CompactModelPickerCard(model, priceText,
                    if (api.serverManaged)
                        videoModelCapabilityText(api)
                                .replace("\u5206\u8fa8\u7387:", "")
                                .replace("\u65f6\u957f:", "")
                                .replace("\u53c2\u8003:", "")
                                .replace(" ", " \u00b7 ")
                    else "",
                    api.performanceBadges, isSelected,
                    VideoModelPickerSelect(onSelect, api, model),
                    composer, 0)
            // This inner group surrounds the conditional details. It keeps the slot layout the
            // same whether or not VideoTokenPriceDetails is emitted.
            composer.startReplaceableGroup(170770061)
            // Only the "per_token" billing mode shows the extra token price breakdown.
            if (api.serverManaged && api.builtInBillingMode == "per_token") {
                VideoTokenPriceDetails(api, composer, MotionApiConfig.`$stable`)
            }
            composer.endReplaceableGroup()
            // Closes, in order, the content marker, the column content group, the node, the layout
            // group and the column group, the reverse of the order they were opened in.
            sourceInformationMarkerEnd(composer)
            composer.endReplaceableGroup()
            composer.endNode()
            composer.endReplaceableGroup()
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}

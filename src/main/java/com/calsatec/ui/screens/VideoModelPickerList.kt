package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.internal.composableLambdaInstance

import com.calsatec.data.PublicModelGroup
import com.calsatec.model.MotionApiConfig

internal class VideoModelPickerList(
    private val models: List<Pair<MotionApiConfig, String>>,
    private val modelGroups: Map<String, PublicModelGroup>,
    private val selectedApi: MotionApiConfig?,
    private val onSelect: (MotionApiConfig, String) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // A group that reappears later emits a second heading, kept apart by its position in the
        // "group:" key, since lazy list keys must be unique.
        var i = 0
        for (pair in models) {
            val nextIndex = i + 1
            val api = pair.first
            val model = pair.second
            val group = modelGroups[api.billingModelKey]
            // Emit a group heading before the first model of each group
            run groupBlock@{
                // No heading is drawn when there is no group or when its id is null or blank.
                if (group != null) {
                    val id = group.id
                    if (id != null && !id.isBlank()) {
                        if (i != 0) {
                            // i now points at the previous entry, and the heading is skipped when
                            // that entry has the same group id. i is reset from nextIndex at the end of
                            // each pass.
                            i--
                            val previousGroup = modelGroups[models[i].first.billingModelKey]
                            if (id == previousGroup?.id) {
                                return@groupBlock
                            }
                        }
                        lazyColumn.item(
                                key = "group:" + group.id + ":" + nextIndex,
                                contentType = null,
                                content = composableLambdaInstance(1466999364, true,
                                        VideoModelPickerGroupHeading(group)))
                    }
                }
            }
            // The key joins the config id and the model, so one model under two configs stays
            // distinct. A repeated pair would repeat the key.
            lazyColumn.item(
                    key = api.id + ":" + model,
                    contentType = null,
                    content = composableLambdaInstance(1634350015, true,
                            VideoModelPickerEntry(selectedApi, api, model, onSelect)))
            i = nextIndex
        }
    }
}

/*
 * Fills a lazy list with one card per filtered (model id, display name) pair, and highlights the
 * id that matches the selection for the mode held in picker. Tapping a card writes that id into
 * the chat, image or video state and then clears picker. An empty list shows a single placeholder
 * row instead.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.data.PublicModelGroup
import com.calsatec.ui.components.CompactModelPickerCard

internal class PickerListContent(
    private val filtered: List<Pair<String, String>>,
    private val modelPrices: Map<String, String>,
    private val chatGroups: Map<String, PublicModelGroup>,
    private val picker: MutableState<String>,
    private val model: MutableState<String>,
    private val image: MutableState<String>,
    private val video: MutableState<String>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.items(filtered, key = PickerItemKey) { (apiModel, displayName) ->
            val pk = picker.value
            // Any picker value other than chat or image falls through to the video selection,
            // including an empty string.
            val isSelected = apiModel == when {
                pk == "chat" -> model.value
                pk == "image" -> image.value
                else -> video.value
            }
            // Prices appear only in chat mode, and a missing price shows as an empty string.
            val p = if (pk == "chat") modelPrices[apiModel] ?: "" else ""
            val g = chatGroups[apiModel]?.name ?: ""
            CompactModelPickerCard(displayName, p, g, null, isSelected) {
                // The mode is read again at tap time rather than taken from when the row was
                // composed.
                val curPk = picker.value
                when {
                    curPk == "chat" -> model.value = apiModel
                    curPk == "image" -> image.value = apiModel
                    else -> video.value = apiModel
                }
                // Clearing picker after the selection is written leaves no mode set.
                picker.value = ""
            }
        }
        if (filtered.isEmpty()) { lazyColumn.item { Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { Text("无匹配模型", color = Color.White, fontSize = 12.sp) } } }
    }
}

/*
 * Hands onSelected the videos whose id is in the current selection, keeping their order in the
 * videos list; an empty selection hands over an empty list.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectedVideosConfirm(
    private val onSelected: (List<GeneratedVideoReferenceEntry>) -> Unit,
    private val videos: List<GeneratedVideoReferenceEntry>,
    private val selectedIds: MutableState<Set<String>>
) : Function0<Unit> {
  override fun invoke() {
    onSelected(
          videos.filter { it.id in selectedIds.value }
      )
  }
}

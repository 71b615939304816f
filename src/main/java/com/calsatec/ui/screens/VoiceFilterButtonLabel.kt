/*
 * Composable content for a button row that shows a filter icon and a label. The label switches to
 * its filtered variant when either the gender or the language filter state holds a non-blank
 * value.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class VoiceFilterButtonLabel(
  private val voiceGender: MutableState<String>,
  private val voiceLanguage: MutableState<String>
) : @Composable (RowScope) -> Unit {
  @Composable
  override fun invoke(`$this$TextButton`: RowScope) {
    // A blank value, including one that is only whitespace, counts as no filter.
    val anyFilterActive = voiceGender.value.isNotBlank() || voiceLanguage.value.isNotBlank()
    Icon(Icons.Filled.FilterList, contentDescription = "音色分类", modifier = Modifier.size(18.dp))
    Text(if (anyFilterActive) "分类 · 已筛选" else "分类")
  }
}

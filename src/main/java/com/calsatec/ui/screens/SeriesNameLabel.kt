/*
 * Composable that shows a series name as one line of 12sp text, ending it with an ellipsis when it
 * overflows.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

import com.calsatec.data.UnifiedAppApi

internal class SeriesNameLabel(private val item: UnifiedAppApi.RemoteVideoSeries) {
  @Composable
  operator fun invoke(p1: RowScope) {
    Text(text = item.name, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
  }
}

/*
 * Shows each variable name as a rounded, tinted, clickable label in a lazy row. Clicking a label
 * appends that name to the end of the editor text held in the shared MutableState, so the row and
 * the editor work from one text value.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlin.jvm.functions.Function1
import com.calsatec.ui.theme.darkBackground3
import com.calsatec.ui.theme.warningTextColor

internal class PromptEditorVariablesContent(
  private val variables: List<String>,
  private val content: MutableState<String>,
) : Function1<LazyListScope, Unit> {
  override fun invoke(lazyRow: LazyListScope) {
    // With a null key, items are tracked by position only, so reordering the variables list
    // rebinds labels to existing slots.
    lazyRow.items(
      count = variables.size,
      key = null,
      contentType = { null },
      itemContent = { index ->
        Text(
          text = variables[index],
          modifier =
            Modifier.clip(RoundedCornerShape(18.dp))
              .background(DramaSurfaceAlt)
              .clickable {
                // The value is read when the click happens, not captured during composition, so
                // typed edits are kept; for example, text "Hi " plus variable "{name}" becomes "Hi
                // {name}".
                content.value = appendPromptVariable(content.value, variables[index])
              }
              .padding(horizontal = 10.dp, vertical = 7.dp),
          style = MaterialTheme.typography.labelSmall,
          color = DramaAccentWarm,
        )
      },
    )
  }
}

/** The variable is added at the end of the prompt, where StoryboardAnalyzer replaces it. */
internal fun appendPromptVariable(content: String, variable: String): String = content + variable

/**
 * These getters alias the theme colours and read them again on each access rather than storing a
 * copy.
 */
internal val DramaSurfaceAlt get() = darkBackground3
internal val DramaAccentWarm get() = warningTextColor

/*
 * Binds one prompt template to a select callback, giving a no-argument action that passes that
 * template to it when invoked.
 */
package com.calsatec.ui.screens

import com.calsatec.model.DramaAnalysisPromptTemplate
import kotlin.Unit
import kotlin.jvm.functions.Function0

internal class PromptPickerSelectAction(
  private val onSelect: (DramaAnalysisPromptTemplate) -> Unit,
  private val template: DramaAnalysisPromptTemplate,
) : Function0<Unit> {
  override fun invoke() {
    onSelect(template)
  }
}

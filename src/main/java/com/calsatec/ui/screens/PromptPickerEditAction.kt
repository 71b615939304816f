/*
 * Binds one prompt template to an edit callback, giving a no-argument action that passes that
 * template to it when invoked.
 */
package com.calsatec.ui.screens

import com.calsatec.model.DramaAnalysisPromptTemplate
import kotlin.Unit
import kotlin.jvm.functions.Function0

internal class PromptPickerEditAction(
  private val onEdit: (DramaAnalysisPromptTemplate) -> Unit,
  private val template: DramaAnalysisPromptTemplate,
) : Function0<Unit> {
  override fun invoke() {
    onEdit(template)
  }
}

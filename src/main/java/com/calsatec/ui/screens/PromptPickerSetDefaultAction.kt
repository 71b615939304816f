/*
 * Binds one prompt template to a set-default callback, giving a no-argument action that passes
 * that exact template to it when invoked.
 */
package com.calsatec.ui.screens

import com.calsatec.model.DramaAnalysisPromptTemplate
import kotlin.Unit
import kotlin.jvm.functions.Function0

internal class PromptPickerSetDefaultAction(
  private val onSetDefault: (DramaAnalysisPromptTemplate) -> Unit,
  private val template: DramaAnalysisPromptTemplate,
) : Function0<Unit> {
  override fun invoke() {
    onSetDefault(template)
  }
}

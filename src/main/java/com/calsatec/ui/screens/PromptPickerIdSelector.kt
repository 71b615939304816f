/*
 * Singleton function that maps a prompt template to its id, returned as an untyped Any value.
 */
package com.calsatec.ui.screens

import com.calsatec.model.DramaAnalysisPromptTemplate
import kotlin.jvm.functions.Function1

internal object PromptPickerIdSelector : Function1<DramaAnalysisPromptTemplate, Any> {
  override fun invoke(tpl: DramaAnalysisPromptTemplate): Any = tpl.id
}

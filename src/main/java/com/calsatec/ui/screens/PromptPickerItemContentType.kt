/*
 * Turns a per-template content-type function into an index-based one by reading the template at
 * that index from the captured list; an index outside the list throws.
 */
package com.calsatec.ui.screens

import com.calsatec.model.DramaAnalysisPromptTemplate
import kotlin.jvm.functions.Function1

internal class PromptPickerItemContentType(
  private val contentType: Function1<DramaAnalysisPromptTemplate, Any?>,
  private val items: List<DramaAnalysisPromptTemplate>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}

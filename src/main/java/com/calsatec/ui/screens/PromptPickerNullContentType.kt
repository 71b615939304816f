/*
 * Singleton content-type function that ignores its argument and always returns null.
 */
package com.calsatec.ui.screens

import kotlin.jvm.functions.Function1

internal object PromptPickerNullContentType : Function1<Any?, Any?> {
  override fun invoke(item: Any?): Any? = null
}

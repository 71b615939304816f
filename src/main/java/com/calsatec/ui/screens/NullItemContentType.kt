/*
 * Gives null as the content type for every item, whatever its value.
 */
package com.calsatec.ui.screens

internal object NullItemContentType : Function1<Any?, Nothing?> {
  override fun invoke(it: Any?): Nothing? = null
}

/*
 * Ignores its argument and always returns null; here it serves as the content-type function.
 */
package com.calsatec.ui.screens

public object VideoSeriesNullKey : (Any?) -> Void? {
  override fun invoke(p1: Any?) = null
}

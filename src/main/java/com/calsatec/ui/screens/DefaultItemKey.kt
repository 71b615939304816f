/*
 * Key function that ignores its argument and always returns null.
 */
package com.calsatec.ui.screens

public object DefaultItemKey : (Any) -> Nothing? {
  public override fun invoke(index: Any): Nothing? = null
}

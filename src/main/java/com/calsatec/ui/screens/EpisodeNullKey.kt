/*
 * Function object that ignores its argument and always returns null.
 */
package com.calsatec.ui.screens

public object EpisodeNullKey : (Any?) -> Void? {
  override fun invoke(p1: Any?) = null
}

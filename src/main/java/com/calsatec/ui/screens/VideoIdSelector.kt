/*
 * Returns the id string of each generated video entry it is given.
 */
package com.calsatec.ui.screens

internal object VideoIdSelector : Function1<GeneratedVideoReferenceEntry, String> {
  override fun invoke(it: GeneratedVideoReferenceEntry): String = it.id
}

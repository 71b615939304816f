/*
 * Supplies a two-argument progress callback that ignores both its value and its message.
 */
package com.calsatec.data

val mixBackgroundAudioNoop: (Int, String) -> Unit = { _, _ -> }

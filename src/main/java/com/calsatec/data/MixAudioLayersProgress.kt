/*
 * Supplies a progress callback that accepts a percentage and discards it.
 */
package com.calsatec.data

val mixAudioLayersProgress: (Int) -> Unit = { }

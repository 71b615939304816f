/*
 * Returns a content-type lambda that yields null for every item.
 */
package com.calsatec.ui.screens

@Suppress("NOTHING_TO_INLINE")
private inline fun NullContentType() = { _: Any? -> null }

/*
 * Content-type function that ignores its item and always returns null.
 */
package com.calsatec.ui.screens

object DurationNoContentType : (Any?) -> Nothing? by { null }

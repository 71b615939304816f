/*
 * Content-type function that ignores its item and always returns null.
 */
package com.calsatec.ui.screens

object CharacterNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}

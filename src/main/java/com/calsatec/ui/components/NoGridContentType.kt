/*
 * Gives every item a null content type, so all share one.
 */
package com.calsatec.ui.components

object NoGridContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? =
        null
}

/*
 * A key function that returns null for any item it is given.
 */
package com.calsatec.ui.screens

object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = null
}

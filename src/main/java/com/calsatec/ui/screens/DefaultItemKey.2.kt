/*
 * Key function that returns null for every item it receives.
 */
package com.calsatec.ui.screens

object DefaultItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?) = null
}

/*
 * Turns a per-item key function into a per-index one by looking up the item; bad indices throw
 * from get.
 */
package com.calsatec.ui.screens

import kotlin.jvm.internal.Lambda

public class LazyItemKeyAt(private val key: Function1<Any?, Any>, private val items: List<*>) : Lambda<Any>(1), Function1<Int, Any> {
    public override fun invoke(index: Int): Any {
        return key.invoke(items.get(index))
    }
}

/*
 * Turns a per-item content-type function into a per-index one by looking up the item first; an
 * out-of-range index throws from get.
 */
package com.calsatec.ui.screens

import kotlin.jvm.internal.Lambda

public class LazyItemContentTypeAt(private val contentType: Function1<Any?, Any?>, private val items: List<*>) : Lambda<Any?>(1), Function1<Int, Any?> {
    public override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}

/*
 * Single shared function that ignores its argument and always returns null.
 */
package com.calsatec.ui.screens

import kotlin.jvm.internal.Lambda

public object DefaultNullContentType : Lambda<Void?>(1), Function1<Any?, Void?> {
    public override fun invoke(it: Any?): Void? {
        return null
    }
}

/*
 * Result callback that accepts a string value and ignores it.
 */
package com.calsatec.data

private data object DownloadResultIgnore : (String) -> Unit {
    override fun invoke(value: String) = Unit
}

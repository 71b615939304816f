/*
 * Formats one byte as two lowercase hex digits, so -1 becomes ff.
 */
package com.calsatec.data

internal object FileDigestHex : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = "%02x".format(byte)
}

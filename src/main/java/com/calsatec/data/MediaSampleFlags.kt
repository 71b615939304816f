/*
 * Reduces sample flags to the key-frame bit alone and drops all other bits.
 */
package com.calsatec.data

import android.media.MediaCodec

fun muxerBufferFlags(sampleFlags: Int): Int =
    if (sampleFlags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0

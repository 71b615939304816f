/*
 * Names the two duration modes, auto and custom, as string constants.
 */
package com.calsatec.model

object VideoDurationMode {
    const val AUTO = "auto"
    const val CUSTOM = "custom"
}

/*
 * Compile-time version bounds for capability schemas.
 */
package com.calsatec.model

object CapabilitySchema {
    const val CURRENT = 2
    /**
     * Lower bound, one below CURRENT.
     */
    const val MIN_SUPPORTED = 1
}

/*
 * Immutable record of three strings, where reference defaults to "any".
 */
package com.calsatec.model

data class VideoTokenRate(val resolution: String = "", val reference: String = "any", val creditsPer1m: String = "")

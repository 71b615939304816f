/*
 * Defines the two string constants "project" and "custom" for video parameter modes.
 */
package com.calsatec.model

object VideoParameterMode {
    const val PROJECT = "project"
    const val CUSTOM = "custom"
}

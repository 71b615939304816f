/*
 * String constants for the values of a project's projectType field.
 */
package com.calsatec.model

object VideoProjectType {
    const val DRAMA = "drama"
    const val QUICK_VIDEO = "quick_video"
}

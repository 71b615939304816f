/*
 * Holds a public model group's id, name and description, defaulting empty.
 */
package com.calsatec.data

data class PublicModelGroup(
    val id: String = "",
    val name: String = "",
    val description: String = ""
)

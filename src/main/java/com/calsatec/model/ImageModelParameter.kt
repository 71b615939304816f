package com.calsatec.model

/**
 * One extra request parameter of a model profile: sent in the body field and/or header named here,
 * at its default value, when the field named by enableField is on (or no such field is named).
 */
data class ImageModelParameter(
    val field: String = "",
    val headerField: String = "",
    val valueType: String = "",
    val enableField: String = "",
    val defaultValue: String = ""
)

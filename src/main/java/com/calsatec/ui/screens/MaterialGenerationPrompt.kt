/*
 * Holds an image name together with its text prompt as an immutable value.
 */
package com.calsatec.ui.screens

data class MaterialGenerationPrompt(
    val imageName: String,
    val prompt: String
)

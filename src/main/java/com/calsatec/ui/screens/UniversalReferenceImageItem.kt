/*
 * Builds lazy-list item content showing an add slot for images, wired to onAddImage.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun universalReferenceImageItem(
    onAddImage: () -> Unit
): @Composable LazyItemScope.() -> Unit = { UniversalReferenceAddSlot("图片", onAddImage) }

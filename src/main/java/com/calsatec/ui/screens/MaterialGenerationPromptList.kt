/*
 * Shows the full prompt text as one item in a lazy column whose height is capped at 430 dp. Long
 * text scrolls inside that bound instead of growing the layout.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.textPrimary

internal class MaterialGenerationPromptList(private val fullText: String) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
          LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 430.dp)
        ) {
            // All the text sits in one item, so the whole string is composed at once rather than
            // in pieces.
            item {
                Text(
                    fullText,
                    color = textPrimary,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
            }
        }
    }
}

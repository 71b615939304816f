/*
 * Renders one saved script version as a row with its title, its creation date and analysis mode,
 * and a restore chip.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calsatec.model.DramaScriptVersion
import com.calsatec.ui.theme.textPrimary

/**
 * Only the restore chip is clickable, not the whole row. Because clickable comes before padding,
 * the chip's padded area also responds. The subtitle joins projectDateText of createdAt with the
 * analysis mode and wraps to at most two lines.
 */
@Composable fun ScriptVersionRow(version: DramaScriptVersion, onRestore: () -> Unit) { Row(Modifier.fillMaxWidth().background(Color.White.copy(alpha = 0.07f), RoundedCornerShape(8.dp)).padding(9.dp), verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) { Text(version.title, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold); Text("${projectDateText(version.createdAt)} · ${version.analysisMode}", color = Color(0xFF9CA3AF), fontSize = 10.sp, maxLines = 2) }; Text("恢复当前段落", color = textPrimary, fontSize = 10.sp, modifier = Modifier.background(Color(0xFF00BFFF).copy(alpha = 0.14f), RoundedCornerShape(6.dp)).clickable(onClick = onRestore).padding(horizontal = 8.dp, vertical = 6.dp)) } }

/*
 * Returns a callback that stores the chosen group, null included, into the given state holder.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun SelectedGroupChangeAction(selectedGroup: MutableState<String?>): (String?) -> Unit = { selectedGroup.value = it }

/*
 * Holds one composable lambda that draws the label of an add-character button: a 17 dp plus icon,
 * a 3 dp gap, then bold 11 sp text "添加角色" (add character), with icon and text both in purple700.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.purple700

internal object AddCharacterButtonSlot {
    /**
     * The icon gets a null content description because the text beside it already names the
     * action. The RowScope receiver lets the lambda be passed straight in as Row-based button
     * content.
     */
    @JvmField
    val addCharacterButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, null, Modifier.size(17.dp), purple700)
        Spacer(Modifier.width(3.dp))
        Text("添加角色", color = purple700, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

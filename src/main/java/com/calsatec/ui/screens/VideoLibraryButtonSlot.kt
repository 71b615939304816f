/*
 * Holds the content of the video-library button as one shared composable lambda: a 17 dp green
 * library icon, a 4 dp gap and the green label. It is laid out in the RowScope of whichever button
 * receives it.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.accentGreen

/**
 * The lambda is built once, when the object is first used, so every caller passes the same
 * instance.
 */
internal object VideoLibraryButtonSlot {
    /**
     * The icon has a null description because the text beside it already labels the action.
     */
    @JvmField
    val videoLibraryButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.VideoLibrary, null, Modifier.size(17.dp), accentGreen)
        Spacer(Modifier.width(4.dp))
        Text("视频库", color = accentGreen, fontSize = 12.sp)
    }
}

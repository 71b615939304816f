/*
 * Lazy list item content that draws the heading for one public model group. It calls
 * PublicModelGroupHeading with the group and true. VideoModelPickerList inserts one instance,
 * keyed "group:" plus the id and position, before the first model of each run of consecutive
 * entries that share that group id.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.calsatec.data.PublicModelGroup

internal class VideoModelPickerGroupHeading(
    private val group: PublicModelGroup,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // The heading is skipped when the change flags show nothing changed and the composer is
        // skipping.
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1466999364, changed, -1,
                        "com.calsatec.ui.screens.VideoModelPickerDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (VideoCenterScreen.kt:7384)")
            }
            PublicModelGroupHeading(group, true, composer, 48, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}

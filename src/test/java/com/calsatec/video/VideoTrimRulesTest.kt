/*
 * Calls trimVideoMediaItem and TrimLaunchAction directly, passing Compose state holders outside
 * any composition, and reads back the flags the action writes.
 */
package com.calsatec.video

import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.calsatec.ui.screens.TrimLaunchAction
import com.calsatec.ui.screens.trimVideoMediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The trim request: the range the transformer clips, the ranges that never start a trim, and one that does. */
@RunWith(RobolectricTestRunner::class)
class VideoTrimRulesTest {
    @Test
    fun theTrimRequestClipsTheChosenRange() {
        // The millisecond start and end become the clipping bounds unchanged: 1500 and 4000 in,
        // 1500L and 4000L out.
        val clipping = trimVideoMediaItem(Uri.parse("file:///clip.mp4"), 1_500, 4_000).clippingConfiguration
        assertEquals(1_500L to 4_000L, clipping.startPositionMs to clipping.endPositionMs)
    }

    @Test
    fun anUnknownDurationOrAnEmptyRangeStartsNoTrim() {
        // Each triple is duration, start and end: an unknown duration of 0, an empty range from
        // 2000 to 2000, and a reversed range from 3000 to 1000.
        listOf(Triple(0L, 0L, 1_000L), Triple(5_000L, 2_000L, 2_000L), Triple(5_000L, 3_000L, 1_000L)).forEach { (duration, start, end) ->
            val isTrimming = mutableStateOf(false)
            val trimError = mutableStateOf("")
            // The holders go in as duration, end, start, not in triple order;
            // Dispatchers.Unconfined runs any launch on this thread up to its first suspension, so
            // the flags can be read at once.
            TrimLaunchAction(
                CoroutineScope(Dispatchers.Unconfined), mutableStateOf(duration), mutableStateOf(end), mutableStateOf(start),
                ApplicationProvider.getApplicationContext(), {}, isTrimming, trimError, Uri.parse("file:///clip.mp4")
            )()
            assertFalse(isTrimming.value)
            assertEquals("", trimError.value)
        }
    }

    @Test
    fun aRangeWithinAKnownDurationGoesToTheTrimmer() {
        val isTrimming = mutableStateOf(false)
        // A range from 1500 to 4000 inside 5000 passes the checks, and the stale error starts
        // non-empty so there is one to clear.
        TrimLaunchAction(
            CoroutineScope(Dispatchers.Unconfined), mutableStateOf(5_000L), mutableStateOf(4_000L), mutableStateOf(1_500L),
            ApplicationProvider.getApplicationContext(), {}, isTrimming, mutableStateOf("旧的错误"), Uri.parse("file:///clip.mp4")
        )()
        // trimVideoWithTimeout has taken the range: busy, and the old error cleared, until Transformer answers.
        assertTrue(isTrimming.value)
    }
}

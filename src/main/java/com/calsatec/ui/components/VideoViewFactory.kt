/*
 * Creates a VideoView for the asset's path that starts playing only once its player is prepared.
 */
package com.calsatec.ui.components

import android.content.Context
import android.widget.VideoView
import com.calsatec.data.LibraryAsset

private class VideoViewFactory(private val asset: LibraryAsset) : (Context) -> VideoView {
    override fun invoke(ctx: Context): VideoView {
        return VideoView(ctx).apply {
            setVideoPath(asset.path)
            // Looping is set here, so the clip repeats endlessly.
            setOnPreparedListener { player ->
                player.isLooping = true
                player.start()
            }
        }
    }
}

package com.callador.peco.view.movie

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.video.VideoListener
import com.callador.peco.R

/**
 * The player calls back into this view through VideoListener and renders into its texture view, so the
 * setter below attaches and detaches both.
 */
class MoviePlayerView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), VideoListener {

    private var aspectRatio = 1f

    var player: SimpleExoPlayer? = null
        set(value) {
            if (field == value) return

            // The old player is unhooked before the field changes, so it stops driving this view.
            field?.apply {
                removeVideoListener(this@MoviePlayerView)
                clearVideoTextureView(this@MoviePlayerView.findViewById<TextureView>(R.id.texture_view))
            }

            field = value

            field?.apply {
                setVideoTextureView(this@MoviePlayerView.findViewById<TextureView>(R.id.texture_view))
                addVideoListener(this@MoviePlayerView)
            }
        }

    override fun onRenderedFirstFrame() {}

    override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
        // Zero height falls back to 1 to avoid dividing by zero; 1280x720 with pixel ratio 1 gives
        // 1.78.
        aspectRatio = if (height == 0) 1f else (width * pixelWidthHeightRatio) / height
        adjustTextureSize()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        adjustTextureSize()
    }

    // Fits the texture inside this view while keeping the video's aspect ratio.
    private fun adjustTextureSize() {
        val screenWidth = measuredWidth
        val screenHeight = measuredHeight

        findViewById<TextureView>(R.id.texture_view).run {
            val layoutParams = layoutParams as ViewGroup.MarginLayoutParams
            // Fill the width when the full-width height fits, else fill the height; e.g. a
            // 1080x1920 view with ratio 1.78 gets 1080x607, and with ratio 1 gets 1080x1080.
            val possibleHeight = (screenWidth / aspectRatio).toInt()
            if (possibleHeight <= screenHeight) {
                layoutParams.width = screenWidth
                layoutParams.height = possibleHeight
            } else {
                layoutParams.width = (screenHeight * aspectRatio).toInt()
                layoutParams.height = screenHeight
            }
            this.layoutParams = layoutParams
        }
    }
}

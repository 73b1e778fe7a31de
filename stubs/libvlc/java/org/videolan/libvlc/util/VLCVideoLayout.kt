/*
 * Stand-in for LibVLC's video layout (tests and local runs on a JVM): an empty frame, as nothing
 * is drawn; it knows the player attached to it, whose picture it would show.
 */
package org.videolan.libvlc.util

import android.content.Context
import android.widget.FrameLayout
import org.videolan.libvlc.MediaPlayer

class VLCVideoLayout(context: Context) : FrameLayout(context) {
    internal var player: MediaPlayer? = null
}

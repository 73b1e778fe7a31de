/*
 * Stand-in for LibVLC's video layout (tests and local runs on a JVM): an empty frame, as nothing
 * is drawn.
 */
package org.videolan.libvlc.util

import android.content.Context
import android.widget.FrameLayout

class VLCVideoLayout(context: Context) : FrameLayout(context)

/*
 * Stand-in for LibVLC (org.videolan.libvlc) for tests and local runs on a JVM, where the native
 * player cannot load. It holds only the classes and members the app calls and decodes nothing: a
 * MediaPlayer opens the media to see that it answers and how long it runs, then reports VLC's
 * events from a small clock.
 */
package org.videolan.libvlc

import android.content.Context

/** The engine. Its options are taken and not used. */
class LibVLC(context: Context, options: List<String>)

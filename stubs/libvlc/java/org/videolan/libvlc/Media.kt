/*
 * Stand-in for LibVLC's Media (tests and local runs on a JVM): the address plus its options.
 */
package org.videolan.libvlc

import android.net.Uri

class Media(libVLC: LibVLC, internal val uri: Uri) {
    internal val options = mutableListOf<String>()

    fun addOption(option: String) { options += option }

    /** Hardware decoding has no meaning here. */
    fun setHWDecoderEnabled(enabled: Boolean, force: Boolean) {}

    /** The player keeps what it needs, so releasing frees nothing. */
    fun release() {}

    /** Value of a ":name=value" option, or null. */
    internal fun option(name: String): String? =
        options.lastOrNull { it.startsWith(":$name=") }?.substringAfter('=')

    class VideoTrack(@JvmField val width: Int, @JvmField val height: Int)
}

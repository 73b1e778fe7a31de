package com.lanmelia.client.ui.trailer

private val BARE_ID = Regex("[A-Za-z0-9_-]{11}")
private val URL_ID = Regex("(?:[?&]v=|youtu\\.be/|/embed/|/shorts/|/v/)([A-Za-z0-9_-]{11})")

/**
 * Id do vídeo do YouTube num `youtube_trailer`: o id simples ou um URL (watch?v=, youtu.be/,
 * embed/, shorts/, v/). null quando não há nenhum.
 */
fun youtubeId(s: String): String? {
    val t = s.trim()
    return if (BARE_ID.matches(t)) t else URL_ID.find(t)?.groupValues?.get(1)
}

/** O mesmo que [youtubeId], chamado sobre o texto. */
@JvmName("youtubeIdOf")
fun String.youtubeId(): String? = youtubeId(this)

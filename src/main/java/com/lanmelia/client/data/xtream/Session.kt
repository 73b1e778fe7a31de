package com.lanmelia.client.data.xtream

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * One Xtream account. [serverBase] is the server as stored or configured; [baseUrl] is its
 * normalised form, used for player_api.php, the stream URLs and the cache owner key.
 */
data class Session(
    val serverBase: String,
    val username: String,
    val password: String,
) {
    val baseUrl: String get() = normalizeBaseUrl(serverBase) ?: serverBase.trimEnd('/')

    /** Host name of the server, without scheme or port. */
    val host: String get() = baseUrl.toHttpUrlOrNull()?.host ?: baseUrl

    /** Live or radio channel; [streamType] is "ts" or "m3u8". */
    fun liveUrl(streamId: Long, streamType: String): String =
        "$baseUrl/live/$username/$password/$streamId.$streamType"

    fun vodUrl(vodId: Long, ext: String): String = "$baseUrl/movie/$username/$password/$vodId.$ext"

    fun seriesEpisodeUrl(episodeId: String, ext: String): String =
        "$baseUrl/series/$username/$password/$episodeId.$ext"

    /** Catch-up: [start] is "yyyy-MM-dd:HH-mm" in the server's time zone. */
    fun timeshiftUrl(streamId: Long, start: String, durationMin: Long): String =
        "$baseUrl/timeshift/$username/$password/$durationMin/$start/$streamId.ts"

    companion object {
        /**
         * "host", "host:port" or "http(s)://host[:port][/path][/player_api.php]" become
         * "scheme://host[:port][/path]" (default port and trailing slash dropped); null when the
         * text is no URL.
         */
        fun normalizeBaseUrl(raw: String): String? {
            val t = raw.trim()
            val url = (if ("://" in t) t else "http://$t").toHttpUrlOrNull() ?: return null
            val port = if (url.port == HttpUrl.defaultPort(url.scheme)) "" else ":${url.port}"
            val path = url.encodedPath.removeSuffix("player_api.php").trimEnd('/')
            return "${url.scheme}://${url.host}$port$path"
        }
    }
}

/*
 * Wraps each player_api.php action as a suspend call. request builds the URL from the session's
 * base URL, credentials, action and extra params. get runs that request on IO and parses the JSON
 * into the reified return type, and raw hands back the unparsed body instead. The typed calls
 * differ only in the action name and the params they pass.
 */
package com.lanmelia.client.data.xtream

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

/**
 * Client for the Xtream `player_api.php` of a session's server. Every call runs on IO and throws
 * on a network error, a non-2xx answer or a body of another shape; callers catch.
 */
class XtreamRepository {
    private val gson = Gson()

    /**
     * One client is shared by every call, so its connections are reused; reads may take up to 60
     * s, against 12 s to connect.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private fun request(session: Session, action: String?, vararg params: Pair<String, String>): Request {
        // toHttpUrl throws IllegalArgumentException when baseUrl is not a valid http(s) URL.
        val url = "${session.baseUrl}/player_api.php".toHttpUrl().newBuilder()
            .addQueryParameter("username", session.username)
            .addQueryParameter("password", session.password)
            .apply {
                // A null action leaves the bare call that login uses.
                if (action != null) addQueryParameter("action", action)
                params.forEach { (k, v) -> addQueryParameter(k, v) }
            }
            .build()
        return Request.Builder().url(url).build()
    }

    /**
     * reified T lets TypeToken capture the whole generic type, such as List<LiveStream>, so Gson
     * builds that element class rather than plain maps.
     */
    private suspend inline fun <reified T> get(session: Session, action: String?, vararg params: Pair<String, String>): T =
        withContext(Dispatchers.IO) {
            // use closes the response once the body is parsed or an exception leaves.
            http.newCall(request(session, action, *params)).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                // Gson returns null for an empty body or a JSON null, which becomes an IOException
                // here; a body of another shape makes Gson itself throw.
                gson.fromJson<T>(resp.body!!.charStream(), object : TypeToken<T>() {}.type)
                    ?: throw IOException("Resposta vazia")
            }
        }

    /** Account check: user_info (auth, status, exp_date) and server_info (timezone). */
    suspend fun login(session: Session): LoginResponse = get(session, null)

    suspend fun liveCategories(session: Session): List<Category> = get(session, "get_live_categories")
    suspend fun vodCategories(session: Session): List<Category> = get(session, "get_vod_categories")
    suspend fun seriesCategories(session: Session): List<Category> = get(session, "get_series_categories")

    /**
     * With a category id only that category's channels come back; allLive leaves the param out to
     * get every channel.
     */
    suspend fun liveStreams(session: Session, categoryId: String): List<LiveStream> =
        get(session, "get_live_streams", "category_id" to categoryId)
    suspend fun allLive(session: Session): List<LiveStream> = get(session, "get_live_streams")

    suspend fun vodStreams(session: Session, categoryId: String): List<VodStream> =
        get(session, "get_vod_streams", "category_id" to categoryId)
    suspend fun allVod(session: Session): List<VodStream> = get(session, "get_vod_streams")

    suspend fun series(session: Session, categoryId: String): List<SeriesItem> =
        get(session, "get_series", "category_id" to categoryId)
    suspend fun allSeries(session: Session): List<SeriesItem> = get(session, "get_series")

    suspend fun vodInfo(session: Session, vodId: Long): VodInfoResponse =
        get(session, "get_vod_info", "vod_id" to vodId.toString())

    suspend fun seriesInfo(session: Session, seriesId: Long): SeriesInfoResponse =
        get(session, "get_series_info", "series_id" to seriesId.toString())

    /** Current and next programmes of a channel. */
    suspend fun shortEpg(session: Session, streamId: Long): EpgResponse =
        get(session, "get_short_epg", "stream_id" to streamId.toString())

    /** All programmes of a channel, past ones included (with has_archive), for catch-up. */
    suspend fun fullEpg(session: Session, streamId: Long): EpgResponse =
        get(session, "get_simple_data_table", "stream_id" to streamId.toString())

    /** The answer of [action] as an open body, read in streaming; the caller closes it. */
    suspend fun raw(session: Session, action: String): ResponseBody = withContext(Dispatchers.IO) {
        // On success the response stays open: the returned body holds the connection until the
        // caller closes it.
        val resp = http.newCall(request(session, action)).execute()
        // On a non-2xx answer the response is closed here before throwing, since no body reaches
        // the caller.
        if (!resp.isSuccessful) {
            resp.close()
            throw IOException("HTTP ${resp.code}")
        }
        resp.body!!
    }
}

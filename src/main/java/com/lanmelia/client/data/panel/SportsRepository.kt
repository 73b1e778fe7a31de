/*
 * Downloads the panel's sport agenda and turns each object in its "events" array into a
 * SportEvent. Any failure, whether network, URL or JSON, is caught by runCatching and returns an
 * empty list, so an error looks the same as an empty agenda.
 */
package com.lanmelia.client.data.panel

import java.net.URL

import kotlin.io.readBytes
import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Eventi sportivi dal pannello (api/sport.json). I campi vuoti restano
 * null; in caso di errore si restituisce una lista vuota.
 */
object SportsRepository {
    /**
     * The blocking network read runs on Dispatchers.IO, so a coroutine on the main thread can call
     * this without blocking.
     */
    suspend fun events(panelBase: String = "http://panel.example/api/"): List<SportEvent> =
        withContext(Dispatchers.IO) {
            runCatching {
                val root = panelBase.removeSuffix("api/").removeSuffix("/")
                val json = URL("$root/api/sport.json").readBytes().toString(Charsets.UTF_8)
                // A missing or non-array "events" key gives an empty list rather than an error.
                val arr = JSONObject(json).optJSONArray("events") ?: return@runCatching emptyList()
                buildList {
                    for (i in 0 until arr.length()) {
                        // getJSONObject throws if an entry is not an object, and that failure
                        // empties the whole result, not just that entry.
                        val o = arr.getJSONObject(i)
                        add(
                            SportEvent(
                                league = o.optString("league"),
                                home = o.optString("home"),
                                away = o.optString("away"),
                                homeBadge = o.optString("homeBadge").takeIf { it.isNotBlank() },
                                awayBadge = o.optString("awayBadge").takeIf { it.isNotBlank() },
                                homeScore = if (o.has("homeScore") && !o.isNull("homeScore"))
                                    o.optInt("homeScore") else null,
                                awayScore = if (o.has("awayScore") && !o.isNull("awayScore"))
                                    o.optInt("awayScore") else null,
                                live = o.optString("status").equals("LIVE", ignoreCase = true),
                                progress = o.optString("progress").takeIf { it.isNotBlank() },
                                time = o.optString("time").takeIf { it.isNotBlank() },
                                channel = o.optString("channel").takeIf { it.isNotBlank() },
                            )
                        )
                    }
                }
            }.getOrDefault(emptyList())
        }
}

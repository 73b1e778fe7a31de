package com.lanmelia.client.data.panel

/** Un evento d'agenda dal pannello (api/sport.json). */
data class SportEvent(
    val league: String,
    val home: String,
    val away: String,
    val homeBadge: String?,   // URL stemma casa
    val awayBadge: String?,   // URL stemma trasferta
    val homeScore: Int?,
    val awayScore: Int?,
    val live: Boolean,        // status LIVE
    val progress: String?,
    val time: String?,
    val channel: String?,     // canale diretta
) {
    /** Risultato "h - a", o null se manca uno dei due punteggi. */
    val score: String?
        get() {
            // Example: scores 2 and 1 give "2 - 1". A missing score on either side gives null,
            // never a partial result.
            val h = homeScore
            val a = awayScore
            if (h == null || a == null) return null
            return "$h - $a"
        }
}

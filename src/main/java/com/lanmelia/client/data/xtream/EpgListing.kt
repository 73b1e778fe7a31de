/*
 * Gson model of one EPG entry: keys map to camelCase through SerializedName, timestamps stay
 * strings and every field is nullable.
 */
package com.lanmelia.client.data.xtream

import com.google.gson.annotations.SerializedName

data class EpgListing(
    val title: String?,
    val description: String?,
    val start: String?,
    val end: String?,
    val stop: String?,
    @SerializedName("start_timestamp") val startTimestamp: String?,
    @SerializedName("stop_timestamp")  val stopTimestamp: String?,
    @SerializedName("has_archive")     val hasArchive: Int?
)

/*
 * Keeps per-profile favorite IDs and per-type recently-played IDs in one private SharedPreferences
 * file. Profiles are stored as a single NUL-joined string. The current profile decides which key
 * ids and toggle read and write, while recent lists are shared by all profiles. Every write uses
 * apply().
 */
package com.lanmelia.client.data.local

import android.content.Context
import android.content.SharedPreferences
import com.lanmelia.client.ui.home.ContentType

/** Favorites + recently-played per content type. */
object FavoritesStore {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("favorites", Context.MODE_PRIVATE)

    private const val DEFAULT_PROFILE = "Default"

    // ---- Profiles -------------------------------
    fun profiles(ctx: Context): List<String> =
        (prefs(ctx).getString("profiles", DEFAULT_PROFILE) ?: "")
            .split("\u0000").filter { it.isNotBlank() }
            .ifEmpty { listOf(DEFAULT_PROFILE) }

    /**
     * Falls back to the first listed profile when none was saved or the saved one is no longer
     * listed, so the result is always one of profiles().
     */
    fun currentProfile(ctx: Context): String =
        prefs(ctx).getString("profile", null)?.takeIf { it in profiles(ctx) } ?: profiles(ctx).first()

    fun setCurrentProfile(ctx: Context, name: String) {
        prefs(ctx).edit().putString("profile", name).apply()
    }

    /** Makes [name] the current profile; its favorites are read from then on. */
    fun switchProfile(ctx: Context, name: String) = setCurrentProfile(ctx, name)

    fun addProfile(ctx: Context, name: String) {
        // A blank name is ignored. Otherwise the trimmed name is appended once and made current,
        // even if it already existed.
        val clean = name.trim().ifBlank { return }
        val all = profiles(ctx)
        if (clean !in all) prefs(ctx).edit().putString("profiles", (all + clean).joinToString("\u0000")).apply()
        setCurrentProfile(ctx, clean)
    }

    fun removeProfile(ctx: Context, name: String) {
        // Removing the last profile leaves the list as just Default. The removed profile's
        // favorites for all three content types go in the same edit.
        val remaining = profiles(ctx).filterNot { it == name }.ifEmpty { listOf(DEFAULT_PROFILE) }
        prefs(ctx).edit()
            .putString("profiles", remaining.joinToString("\u0000"))
            .remove(key(name, ContentType.LIVE))
            .remove(key(name, ContentType.VOD))
            .remove(key(name, ContentType.SERIES))
            .apply()
        if (currentProfile(ctx) == name) setCurrentProfile(ctx, remaining.first())
    }

    /**
     * Default keeps unprefixed keys such as LIVE, while a profile named Kids uses Kids_LIVE.
     */
    private fun key(profile: String, type: ContentType): String =
        if (profile == DEFAULT_PROFILE) type.name else "${profile}_${type.name}"

    /**
     * Entries are stored as decimal strings, and any that don't parse as Long are dropped.
     */
    fun ids(ctx: Context, type: ContentType): Set<Long> =
        prefs(ctx).getStringSet(key(currentProfile(ctx), type), emptySet())
            ?.mapNotNull { it.toLongOrNull() }?.toSet() ?: emptySet()

    /** Toggle favorite; returns the new state (true = now a favorite). */
    fun toggle(ctx: Context, type: ContentType, id: Long): Boolean {
        val set = ids(ctx, type).toMutableSet()
        // remove returns true when the id was present, so a present id is dropped and false is
        // returned. An absent id is added and true is returned.
        val nowFav = !set.remove(id)
        if (nowFav) set.add(id)
        // A fresh set of strings is written rather than changing the set read back from prefs.
        prefs(ctx).edit().putStringSet(key(currentProfile(ctx), type), set.map { it.toString() }.toSet()).apply()
        return nowFav
    }

    // ---- Recently played (most-recent first, capped) ----
    fun recentIds(ctx: Context, type: ContentType): List<Long> =
        (prefs(ctx).getString("recent_${type.name}", "") ?: "")
            .split(",").mapNotNull { it.toLongOrNull() }

    fun addRecent(ctx: Context, type: ContentType, id: Long) {
        // Moves id to the front without duplicates and keeps the newest 30. With [5, 3, 7], adding
        // 3 gives [3, 5, 7]. A missing or empty stored value reads as an empty list.
        val list = (listOf(id) + recentIds(ctx, type).filterNot { it == id }).take(30)
        prefs(ctx).edit().putString("recent_${type.name}", list.joinToString(",")).apply()
    }
}

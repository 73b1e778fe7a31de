package com.lanmelia.client.data.xtream

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Saved Xtream accounts, one per username, and the default one the app enters at start.
 * Kept in their own prefs file, so Prefs.clear does not touch them.
 */
object SessionStore {
    private const val KEY_ACCOUNTS = "accounts"
    private const val KEY_DEFAULT = "default"
    private val gson = Gson()

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("session", Context.MODE_PRIVATE)

    private fun accounts(ctx: Context): List<Session> =
        prefs(ctx).getString(KEY_ACCOUNTS, null)
            ?.let { gson.fromJson<List<Session>>(it, object : TypeToken<List<Session>>() {}.type) }
            .orEmpty()

    /** The default account; null when none is set (first start or after [clear]). */
    fun load(ctx: Context): Session? {
        val def = prefs(ctx).getString(KEY_DEFAULT, null) ?: return null
        return accounts(ctx).firstOrNull { it.username == def }
    }

    /** Adds [s], replacing a saved account of the same username, and makes it the default. */
    fun save(ctx: Context, s: Session) {
        val list = accounts(ctx).filter { it.username != s.username } + s
        prefs(ctx).edit().putString(KEY_ACCOUNTS, gson.toJson(list)).putString(KEY_DEFAULT, s.username).apply()
    }

    /** Logout: forgets the default account; the other saved accounts stay. */
    fun clear(ctx: Context) {
        val def = prefs(ctx).getString(KEY_DEFAULT, null)
        val list = accounts(ctx).filter { it.username != def }
        prefs(ctx).edit().putString(KEY_ACCOUNTS, gson.toJson(list)).remove(KEY_DEFAULT).apply()
    }

    /** Makes the saved account [username] the default; an unknown name changes nothing. */
    fun makeDefault(ctx: Context, username: String) {
        if (accounts(ctx).any { it.username == username }) prefs(ctx).edit().putString(KEY_DEFAULT, username).apply()
    }
}

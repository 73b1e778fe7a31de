/*
 * Click handler that deletes a favourites profile, then refreshes the profile list and current
 * selection.
 */
package com.lanmelia.client.ui.channels

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lanmelia.client.data.local.FavoritesStore

internal class RemoveProfileAction(
    private val ctx: Context,
    private val name: String,
    private val profiles: MutableState<List<String>>,
    private val currentProfile: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        FavoritesStore.removeProfile(ctx, name)
        // Both states are read back from the store after the removal, so the UI shows the store's
        // current profile afterward.
        profiles.value = FavoritesStore.profiles(ctx)
        currentProfile.value = FavoritesStore.currentProfile(ctx)
    }
}

/*
 * Click handler that makes a profile current in the store, copies the name into UI state and
 * closes the profile picker.
 */
package com.lanmelia.client.ui.channels

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanmelia.client.data.local.FavoritesStore

internal class SelectProfileAction(
    private val ctx: Context,
    private val name: String,
    private val currentProfile: MutableState<String>,
    private val profilesOpen: MutableState<Boolean>,
    private val state: State<ChannelListUiState>,
    private val vm: ChannelListViewModel,
) : () -> Unit {
    override fun invoke() {
        FavoritesStore.setCurrentProfile(ctx, name)
        currentProfile.value = name
        // The picker closes before the reload, and the reload is skipped when no category has id
        // CAT_FAV.
        profilesOpen.value = false
        // Reload the favourites category for the newly selected profile
        state.value.cats.firstOrNull { it.id == CAT_FAV }?.let(vm::reselect)
    }
}

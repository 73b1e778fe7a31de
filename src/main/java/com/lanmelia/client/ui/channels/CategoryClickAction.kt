/*
 * Handles a tap on a category row, checking in order. When the view model says a PIN is needed,
 * the row goes into pinFor. A repeat tap on the selected favorites row opens profiles. Otherwise
 * the row is selected.
 */
package com.lanmelia.client.ui.channels

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class CategoryClickAction(
  private val vm: ChannelListViewModel,
  private val cat: CatRow,
  private val pinFor: MutableState<CatRow?>,
  private val uiState: State<ChannelListUiState>,
  private val profilesOpen: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() = onInvoke()

  fun onInvoke() {
    if (vm.needsPin(cat)) { pinFor.value = cat; return }
    // Tapping the already selected favorites row opens the profile picker
    if (cat.id == CAT_FAV && uiState.value.selectedCat?.id == CAT_FAV) {
      profilesOpen.value = true; return
    }
    vm.select(cat)
  }
}

package com.lanmelia.client.ui.home

import androidx.compose.runtime.MutableState
import com.lanmelia.client.ui.channels.CatRow
import com.lanmelia.client.ui.channels.ChannelListViewModel

/**
 * Category click: asks for a PIN when the category is locked, otherwise selects it.
 */
internal class CatSelectAction(
    private val vm: ChannelListViewModel,
    private val cat: CatRow,
    private val pinFor: MutableState<CatRow?>
) : () -> Unit {
    override fun invoke() {
        // A locked category is not selected here; it is stored in pinFor for the PIN prompt
        // instead.
        if (vm.needsPin(cat)) {
            pinFor.value = cat
        } else {
            vm.select(cat)
        }
    }
}

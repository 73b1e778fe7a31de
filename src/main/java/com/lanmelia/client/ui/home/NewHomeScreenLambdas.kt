package com.lanmelia.client.ui.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Fixed 26.dp spacer item at the top of the home list.
internal val TopBarSpacerContainerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(26.dp))
}

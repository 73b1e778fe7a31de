package com.lanmelia.client.ui.search

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * List item that adds vertical spacing to the search results.
 */
internal val SearchSpacerItem: (@Composable LazyItemScope.() -> Unit) = { Spacer(Modifier.height(20.dp)) }

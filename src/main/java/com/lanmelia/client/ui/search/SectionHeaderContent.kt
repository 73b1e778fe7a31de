/*
 * Draws a search section header titled by sectionTitle(type), showing how many results list holds,
 * with an action that selects this type as the expanded one.
 */
package com.lanmelia.client.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.lanmelia.client.ui.home.ContentType

// Cabeçalho da seção; "Mostrar tudo" expande o tipo correspondente.
internal class SectionHeaderContent(
    private val type:      ContentType,
    private val list:      List<SearchResult>,
    private val expanded:  MutableState<ContentType?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The action only stores this type in the shared expanded state, so pressing it again
        // leaves the value unchanged.
        SectionHeader(
            title      = sectionTitle(type),
            count      = list.size,
            actionText = "Mostrar tudo",
            onAction   = { expanded.value = type },
        )
    }
}

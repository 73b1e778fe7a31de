/*
 * Search filter choices, each pairing a display label with the content types it selects.
 */
package com.lanmelia.client.ui.search

import com.lanmelia.client.ui.home.ContentType

/**
 * Only ALL has null types rather than a set.
 */
internal enum class Filter(val label: String, val types: Set<ContentType>?) {
    ALL("Tudo", null),
    LIVE("TV em direto", setOf(ContentType.LIVE)),
    VOD("Filmes", setOf(ContentType.VOD)),
    SERIES("S\u00e9ries TV", setOf(ContentType.SERIES)),
}

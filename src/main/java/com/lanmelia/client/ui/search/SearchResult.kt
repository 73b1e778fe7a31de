/*
 * Holds one search hit; icon and ext may be null.
 */
package com.lanmelia.client.ui.search

import com.lanmelia.client.ui.home.ContentType

data class SearchResult(
    val type: ContentType,
    val id: Long,
    val title: String,
    val icon: String?,
    val ext: String?,
)

/*
 * Immutable queue entry holding a stream URL, title, and optional subtitle, icon and resume key.
 */
package com.lanmelia.client.ui.player

data class QueueItem(
    val url: String, val title: String, val subtitle: String?, val icon: String?,
    val resumeKey: String? = null
)

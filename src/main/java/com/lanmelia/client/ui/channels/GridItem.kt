package com.lanmelia.client.ui.channels

/** A single grid cell. */
data class GridItem(
    val id: Long,
    val title: String,
    val icon: String?,
    val num: Int,
    val ext: String? = null,
    val favorite: Boolean = false,
    val added: Long = 0L,
    val progress: Float = 0f,
)

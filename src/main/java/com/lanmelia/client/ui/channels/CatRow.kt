/*
 * Immutable value holding an id, name, optional count and locked flag.
 */
package com.lanmelia.client.ui.channels

/**
 * Count defaults to null and locked to false when omitted.
 */
data class CatRow(
    val id: String,
    val name: String,
    val count: Int? = null,
    val locked: Boolean = false
)

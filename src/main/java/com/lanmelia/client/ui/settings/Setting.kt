/*
 * Holds one settings tile's title, icon, danger flag and click handler.
 */
package com.lanmelia.client.ui.settings

internal data class Setting(
    val title: String,
    val icon: Int,
    val danger: Boolean = false,
    val onClick: () -> Unit,
)

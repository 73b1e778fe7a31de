package com.lanmelia.client.data.panel

/** One Xtream portal offered by the panel: its label and normalised base URL. */
data class Portal(val name: String, val url: String)

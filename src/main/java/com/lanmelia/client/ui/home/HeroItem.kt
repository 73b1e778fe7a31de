package com.lanmelia.client.ui.home

import com.lanmelia.client.ui.channels.GridItem

/** A content item surfaced in the home-screen hero carousel. */
data class HeroItem(val item: GridItem, val isSeries: Boolean) {
    /**
     * Prefix keeps series and VOD ids apart: id 42 gives "s42" versus "v42".
     */
    val key: String
        get() = (if (isSeries) "s" else "v") + item.id
}

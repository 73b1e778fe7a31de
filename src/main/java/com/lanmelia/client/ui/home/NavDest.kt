package com.lanmelia.client.ui.home

/** Destinos de navegação. */
enum class NavDest {
    /**
     * LIVE, VOD and SERIES share names with the ContentType values that load fetches.
     */
    HOME, LIVE, VOD, SERIES, EPG, CATCHUP, RADIO
}

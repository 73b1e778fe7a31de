package com.lanmelia.client.ui.home

/** Tipo de ícone de cada item de navegação. */
enum class NavIconKind {
    /**
     * These are icon kinds, not destinations, so FAVORITES, SEARCH and others have no NavDest
     * entry.
     */
    LIVE, VOD, SERIES, EPG, CATCHUP, RADIO, FAVORITES, REMINDERS, ACCOUNT, VPN, SETTINGS, SEARCH, MESSAGE
}

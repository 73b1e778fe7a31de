package com.lanmelia.client.ui.vpn

import java.util.Locale

/** Converte o código ISO do país (ex.: "PT") em nome por extenso ("Portugal"). */
internal fun countryNameFor(code: String?): String {
    if (code == null) return ""
    // setRegion throws on a malformed code, so the raw code is returned instead.
    return runCatching {
        Locale.Builder().setRegion(code).build().getDisplayCountry()
    }.getOrNull() ?: code
}

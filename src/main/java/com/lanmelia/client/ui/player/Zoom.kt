/*
 * Lists the zoom modes, each with a display label, in their cycling order.
 */
package com.lanmelia.client.ui.player

enum class Zoom(val label: String) {
    FIT("Ajustar"), FILL("Preencher"), ZOOM("Zoom"), STRETCH("Esticar");
    /**
     * Wraps around: STRETCH has ordinal 3, so (3 + 1) % 4 = 0 gives FIT.
     */
    fun next(): Zoom = entries[(ordinal + 1) % entries.size]
}

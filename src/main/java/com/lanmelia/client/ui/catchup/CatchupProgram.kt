package com.lanmelia.client.ui.catchup

/**
 * Example: a 45-minute programme gives 48; seconds are truncated before the margin is added.
 */
data class CatchupProgram(
    val title: String,
    val desc: String,
    val startMs: Long,
    val stopMs: Long,
) {
    // Duração em minutos (no mínimo 1), com 3 minutos de margem.
    val durationMin: Long get() = (((stopMs - startMs) / 60000).coerceAtLeast(1) + 3)
}

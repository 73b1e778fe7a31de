/*
 * Immutable status snapshot whose defaults mean still loading, with no readiness, maintenance or
 * error set.
 */
package com.lanmelia.client.ui.boot

data class BootUiState(
    val loading: Boolean = true,
    val ready: Boolean = false,
    val maintenance: Boolean = false,
    val maintenanceMessage: String? = null,
    val error: String? = null,
)

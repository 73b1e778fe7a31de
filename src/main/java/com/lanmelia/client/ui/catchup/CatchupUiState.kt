/*
 * Immutable snapshot of days, selected day and its programs; defaults mean loading, with empty
 * lists and selected day 0.
 */
package com.lanmelia.client.ui.catchup

data class CatchupUiState(
    val loading: Boolean = true,
    val days: List<Long> = emptyList(),
    val selectedDay: Long = 0L,
    val programs: List<CatchupProgram> = emptyList(),
    val error: String? = null,
)

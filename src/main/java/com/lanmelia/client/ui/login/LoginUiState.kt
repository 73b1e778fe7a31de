/*
 * Holds the login screen's loading, error and success flags.
 */
package com.lanmelia.client.ui.login

data class LoginUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val success: Boolean = false,
)

/*
 * Turns login form input into a verified Xtream session and publishes progress through one state
 * flow. submit picks the route: activation and MAC logins call the panel's activate when an
 * activation URL is given, and otherwise go straight to login. A successful activation passes the
 * returned username, password and portal to login. Each state change replaces the whole
 * LoginUiState, which clears any earlier error, and onSuccess runs only after success is
 * published.
 */
package com.lanmelia.client.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanmelia.client.Services
import com.lanmelia.client.data.panel.PanelRepository
import com.lanmelia.client.data.xtream.Session
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class LoginViewModel : ViewModel() {

    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state

    /**
     * Activation has its own error path: emptyMessage covers a missing code, and invalidMessage
     * covers a failed activation that returns no message of its own.
     */
    fun activate(
        url: String,
        mode: String,
        mac: String?,
        code: String?,
        onSuccess: (Session) -> Unit,
        emptyMessage: String = "Introduz o código de ativação",
        invalidMessage: String,
    ) {
        // MAC mode needs no code, but any other mode with a null or blank code stops here before
        // any network call.
        if (mode != "mac" && code.isNullOrBlank()) {
            _state.value = LoginUiState(error = emptyMessage)
            return
        }
        _state.value = LoginUiState(loading = true)
        viewModelScope.launch {
            val result: PanelRepository.Activation = Services.panel.activate(url, mode, mac, code?.trim())
            if (result.ok) {
                login(
                    result.username,
                    result.password,
                    onSuccess,
                    invalidMessage = "As credenciais recebidas são inválidas. Contacta o apoio.",
                    serverOverride = result.portal,
                )
            } else {
                // The panel's own message is shown when it has one, and invalidMessage is used
                // only when that message is blank.
                _state.value = LoginUiState(error = result.message.ifBlank { invalidMessage })
            }
        }
    }

    fun submit(
        type: String,
        activationUrl: String?,
        user: String,
        pass: String,
        macId: String,
        onSuccess: (Session) -> Unit,
    ) {
        // Without an activation URL, the activation code is sent as both username and password,
        // and a MAC login uses macId for both. For example, the code " ab12 " becomes username
        // "ab12" and password "ab12".
        when (type) {
            "activation" -> if (activationUrl != null) activate(
                activationUrl, "activation", null, pass, onSuccess,
                invalidMessage = "Código de ativação inválido.",
            ) else login(
                pass.trim(),
                pass.trim(),
                onSuccess,
                emptyMessage = "Introduz o código de ativação",
                invalidMessage = "Código de ativação inválido.",
            )
            "mac" -> if (activationUrl != null) activate(
                activationUrl, "mac", macId, null, onSuccess,
                invalidMessage = "O dispositivo está inativo. Contacta o apoio e indica o endereço MAC.",
            ) else login(
                macId,
                macId,
                onSuccess,
                invalidMessage = "O dispositivo está inativo. Contacta o apoio e indica o endereço MAC.",
            )
            else -> login(user.trim(), pass.trim(), onSuccess)
        }
    }

    fun login(
        username: String,
        password: String,
        onSuccess: (Session) -> Unit,
        emptyMessage: String = "Introduz o nome de utilizador e a palavra-passe",
        invalidMessage: String = "Credenciais inválidas ou conta inativa",
        serverOverride: String? = null,
    ) {
        if (username.isBlank() || password.isBlank()) {
            _state.value = LoginUiState(error = emptyMessage)
            return
        }
        // A non-blank override wins when it normalizes; otherwise fall back to the configured server.
        val baseUrl: String? = serverOverride
            ?.takeIf { it.isNotBlank() }
            ?.let { Session.normalizeBaseUrl(it) ?: Services.serverBase }
            ?: Services.serverBase

        // This is reached when neither the override nor Services.serverBase gives a usable base
        // URL.
        if (baseUrl.isNullOrBlank()) {
            _state.value = LoginUiState(error = "O servidor está indisponível no painel. Tenta mais tarde.")
            return
        }

        val session = Session(baseUrl, username.trim(), password.trim())
        _state.value = LoginUiState(loading = true)
        viewModelScope.launch {
            try {
                val response = Services.xtream.login(session)
                val auth = response.userInfo?.auth
                // Either signal is enough, so auth 1 with status "Disabled" passes, and so does
                // auth 0 with status "active". A missing userInfo makes both tests false.
                if (auth == 1 || response.userInfo?.status.equals("Active", ignoreCase = true)) {
                    _state.value = LoginUiState(success = true)
                    onSuccess(session)
                } else {
                    _state.value = LoginUiState(error = invalidMessage)
                }
            } catch (e: Exception) {
                _state.value = LoginUiState(error = "Erro de ligação: ${e.message}")
            }
        }
    }

    private companion object {
        const val DEVICE_NOT_ACTIVE = "Your device is not active. Please contact support and provide MAC address."
        const val INVALID_CODE = "Invalid Activation Code!"
    }
}

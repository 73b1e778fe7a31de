/*
 * Loads the user's VPN servers once when the view model is created, and prepares OpenVPN profiles
 * on request. Both the server fetch and the config download run on the IO dispatcher. Each result
 * updates the screen state by copying the current snapshot. A prepared profile is parked in a
 * separate pending flow until the UI takes it with consumePending, which clears it so each profile
 * is handed out once.
 */
package com.lanmelia.client.ui.vpn

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.lanmelia.client.data.panel.OpenVpnEngine
import com.lanmelia.client.data.panel.OvpnServer
import com.lanmelia.client.data.panel.VpnRepository
import com.lanmelia.client.data.xtream.Session

import de.blinkt.openvpn.VpnProfile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VpnViewModel(app: Application, private val session: Session) : AndroidViewModel(app) {

    private val repo = VpnRepository()

    private val _state = MutableStateFlow(VpnUiState())
    val state: StateFlow<VpnUiState> = _state

    /** Perfil preparado por connect(), à espera de ser consumido. */
    private val _pending = MutableStateFlow<VpnProfile?>(null)
    val pending: StateFlow<VpnProfile?> = _pending

    init { load() }

    private fun load() {
        viewModelScope.launch {
            try {
                val list = withContext(Dispatchers.IO) { repo.servers(session.username) }
                    .sortedWith(compareBy({ countryNameFor(it.country) }, { it.state ?: "" }))
                _state.value = _state.value.copy(loading = false, servers = list)
            } catch (e: Exception) {
                // Leaves the server list empty and sets loading to false, so the UI can show the
                // error instead of waiting.
                _state.value = _state.value.copy(loading = false, error = "Erro de VPN: ${e.message}")
            }
        }
    }

    /** Obtém a config deste servidor e prepara o perfil OpenVPN para ligar. */
    fun connect(server: OvpnServer) {
        // Set before launching so the message is visible during the download; success does not
        // clear it here.
        _state.value = _state.value.copy(status = "A preparar o perfil…")
        viewModelScope.launch {
            try {
                val profile = withContext(Dispatchers.IO) {
                    val config = repo.downloadConfig(server)
                    // The profile name falls back from state, to country code, to "VPN".
                    OpenVpnEngine.parse(
                        config,
                        name = server.state ?: server.country ?: "VPN",
                        user = server.username,
                        pass = server.password,
                    )
                }
                _pending.value = profile
            } catch (e: Exception) {
                _state.value = _state.value.copy(status = "Falha na ligação: ${e.message}")
            }
        }
    }

    /**
     * Returns the pending profile and resets it to null, so a second call before another connect
     * returns null.
     */
    fun consumePending(): VpnProfile? = _pending.value.also { _pending.value = null }

    fun setStatus(msg: String) { _state.value = _state.value.copy(status = msg) }
}

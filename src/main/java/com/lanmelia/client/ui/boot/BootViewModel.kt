package com.lanmelia.client.ui.boot

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanmelia.client.Startup
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Boot ["config → servidor → catálogo"]. A config corre primeiro; o catálogo só é
 * aguardado depois de haver um servidor válido.
 */
class BootViewModel(private val userId: String) : ViewModel() {

    private val _state = MutableStateFlow(BootUiState())
    val state: StateFlow<BootUiState> = _state

    init { boot() }

    fun boot() {
        // A fresh state clears any earlier error or maintenance flag, so calling boot again starts
        // cleanly.
        _state.value = BootUiState(loading = true)
        viewModelScope.launch {
            try {
                // 1) config dinâmica. Modo manutenção interrompe o arranque.
                val cfg = Startup.config()
                if (cfg.maintenance) {
                    _state.value = BootUiState(
                        loading = false,
                        maintenance = true,
                        maintenanceMessage = cfg.maintenanceMessage,
                    )
                    // Returning here means neither the server check nor the catalog wait runs.
                    return@launch
                }
                // 2) sem servidor válido na config não se continua.
                if (cfg.serverBase.isNullOrBlank()) {
                    _state.value = BootUiState(loading = false, error = "O painel não devolveu um servidor válido.")
                    return@launch
                }
                // 3) aguardar o catálogo.
                Startup.awaitCatalog()
                // Ready is set only after the catalog wait returns; if that wait throws, the error
                // branch runs instead.
                _state.value = BootUiState(loading = false, ready = true)
            } catch (e: Exception) {
                // Failures from config or the catalog wait both end here, always with loading
                // cleared.
                _state.value = BootUiState(loading = false, error = "Não foi possível contactar o painel: ${e.message}")
            }
        }
    }
}

/*
 * Looks up active OpenVPN servers on a panel API and downloads their .ovpn text, with both calls
 * going through one shared OkHttp client. servers() is a suspend call made through Retrofit.
 * downloadConfig() is a blocking call that throws IllegalStateException when the URL is missing,
 * the reply is not successful or the body is absent.
 */
package com.lanmelia.client.data.panel

import com.google.gson.GsonBuilder
import com.lanmelia.client.AppConfig
import com.lanmelia.client.Services
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/** Descobre no painel os servidores OpenVPN da aplicação/cliente e descarrega os
 * ficheiros .ovpn. */
class VpnRepository(private val panelBaseUrl: String = "https://panel.example/api/") {

    private val http = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private val api: PanelApi by lazy {
        // Retrofit rejects a base URL without a trailing slash, so a value ending in "/api" is
        // turned into one ending in "/api/".
        val base = if (panelBaseUrl.endsWith("/")) panelBaseUrl else "$panelBaseUrl/"
        Retrofit.Builder()
            .baseUrl(base)
            .client(http)
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
            .build().create(PanelApi::class.java)
    }

    /** Servidores OpenVPN ativos disponíveis para esta aplicação/cliente. */
    suspend fun servers(userId: String): List<OvpnServer> {
        // A blank userId is sent as "guest", and "client" is sent when there is no config or no
        // cid.
        val res = api.ovpn(an = AppConfig.AN, customerId = Services.config?.cid ?: "client",
            userId = userId.ifBlank { "guest" })
        // A null list gives no servers. An entry passes when its status is null or ACTIVE in any
        // letter case, but a blank or null ovpnUrl always drops it.
        return (res.ovpn ?: emptyList()).filter {
            (it.status == null || it.status.equals("ACTIVE", true)) && !it.ovpnUrl.isNullOrBlank()
        }
    }

    /** Descarrega o conteúdo do ficheiro .ovpn de um servidor. */
    fun downloadConfig(server: OvpnServer): String {
        val url = server.ovpnUrl ?: error("URL da VPN em falta")
        // execute() blocks the calling thread, and use closes the response even when error throws
        // inside it.
        return http.newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (!r.isSuccessful) error("Falha ao descarregar a configuração: ${r.code}")
            r.body?.string() ?: error("Configuração vazia")
        }
    }
}

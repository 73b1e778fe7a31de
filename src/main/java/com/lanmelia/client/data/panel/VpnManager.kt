package com.lanmelia.client.data.panel

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException

/**
 * Passa il file .ovpn a un client OpenVPN installato.
 */
object VpnManager {

    /**
     * List order sets the preference: the first installed package wins.
     */
    private val CLIENTS = listOf(
        "de.blinkt.openvpn",       // OpenVPN for Android
        "net.openvpn.openvpn",     // OpenVPN Connect
    )

    /** Primo package OpenVPN installato, o null se nessuno. */
    fun installedClient(context: Context): String? = CLIENTS.firstOrNull { pkg ->
        try { context.packageManager.getPackageInfo(pkg, 0); true }
        catch (_: PackageManager.NameNotFoundException) { false }
    }

    /**
     * Scrive il profilo .ovpn in cache e lo passa al client installato
     * tramite FileProvider. Ritorna false se nessun client è installato.
     */
    @Throws(IOException::class)
    fun connect(context: Context, profileText: String): Boolean {
        val client = installedClient(context) ?: return false
        val dir = File(context.cacheDir, "vpn").apply { mkdirs() }
        // The file name is fixed, so each call overwrites the previous profile.
        val file = File(dir, "alta.ovpn").apply { writeText(profileText) }
        // The authority must match the FileProvider declared for this package.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/x-openvpn-profile")
            // NEW_TASK lets a non-Activity context start the client, and the read grant lets the
            // client open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            setPackage(client)
        }
        context.startActivity(intent)
        return true
    }
}

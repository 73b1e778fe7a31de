package com.lanmelia.client.data.panel

import android.content.Context
import android.content.Intent
import android.net.VpnService

import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.ConfigParser
import de.blinkt.openvpn.core.Preferences
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VPNLaunchHelper

import java.io.StringReader

/** Wrapper around the ics-openvpn engine API. */
object OpenVpnEngine {

    /** Parse an .ovpn config into a profile, applying credentials when a user name is given. */
    fun parse(configText: String, name: String, user: String?, pass: String?): VpnProfile {
        // Parse errors are not caught here and reach the caller.
        val parser = ConfigParser()
        parser.parseConfig(StringReader(configText))
        val p = parser.convertProfile()
        p.mName = name
        // A blank or null user leaves any credentials from the config text untouched.
        if (!user.isNullOrBlank()) {
            p.mUsername = user
            // A null password is stored as an empty string.
            p.mPassword = pass.orEmpty()
        }
        return p
    }

    /** The system VPN permission prompt, or null when permission is already granted. */
    fun permissionIntent(context: Context): Intent? = VpnService.prepare(context)

    /**
     * Start the tunnel, forcing the legacy (OpenVPN2) provider: turn the `ovpn3` preference
     * off and set the profile's legacy flag.
     */
    fun start(context: Context, profile: VpnProfile) {
        // commit() writes synchronously, so the preference is stored before the tunnel is launched
        // below.
        Preferences.getDefaultSharedPreferences(context).edit().putBoolean("ovpn3", false).commit()
        profile.mUseLegacyProvider = true
        ProfileManager.setTemporaryProfile(context, profile)
        VPNLaunchHelper.startOpenVpn(profile, context, "AltaClient", true)
    }
}

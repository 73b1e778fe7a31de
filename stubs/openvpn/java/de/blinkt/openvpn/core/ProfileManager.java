/*
 * Stand-in device for the OpenVPN engine library (de.blinkt.openvpn): see VpnProfile.
 */
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

/** Holds the profile the next start uses. */
public class ProfileManager {
    private static VpnProfile tmpProfile;

    public static void setTemporaryProfile(Context c, VpnProfile profile) {
        tmpProfile = profile;
    }

    static VpnProfile getTemporaryProfile() {
        return tmpProfile;
    }
}

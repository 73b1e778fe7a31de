/*
 * Stand-in device for the OpenVPN engine library (de.blinkt.openvpn): see VpnProfile.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;

/** Starts OpenVPNService for a profile. */
public class VPNLaunchHelper {
    public static void startOpenVpn(VpnProfile startprofile, Context context, String startReason, boolean replaceRunningVpn) {
        ProfileManager.setTemporaryProfile(context, startprofile);
        context.startService(new Intent(context, OpenVPNService.class));
    }
}

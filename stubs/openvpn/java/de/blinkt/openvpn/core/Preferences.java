/*
 * Stand-in device for the OpenVPN engine library (de.blinkt.openvpn): see VpnProfile.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

/** The engine's settings store. */
public class Preferences {
    public static SharedPreferences getDefaultSharedPreferences(Context c) {
        return c.getSharedPreferences(c.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}

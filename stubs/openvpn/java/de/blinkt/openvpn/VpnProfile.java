/*
 * Stand-in device for the OpenVPN engine library (package de.blinkt.openvpn), which is not served
 * from any Maven repository. It cannot tunnel: it holds a parsed profile, and its OpenVPNService
 * walks VpnStatus through the connection states and reports the bytes of its keepalives.
 * Only the members the app calls are here.
 */
package de.blinkt.openvpn;

/** A parsed .ovpn profile. */
public class VpnProfile {
    public String mName;
    public String mUsername;
    public String mPassword;
    public boolean mUseLegacyProvider;
    /** The first "remote" of the config: host and port. */
    public String mServerName;
    public int mServerPort = 1194;
}

/*
 * Stand-in device for the OpenVPN engine library (de.blinkt.openvpn): see VpnProfile.
 */
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/** Reads an .ovpn config; only the "remote" option is kept. */
public class ConfigParser {
    private String remote;

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String msg) { super(msg); }
    }

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        for (String line; (line = br.readLine()) != null; ) {
            String t = line.trim();
            // Keeps only the first remote line and ignores every other option; the engine's parser
            // reads the whole config.
            if (remote == null && t.startsWith("remote ")) remote = t.substring(7).trim();
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        if (remote == null) throw new ConfigParseError("No remote in the config");
        VpnProfile p = new VpnProfile();
        String[] parts = remote.split("\\s+");
        p.mServerName = parts[0];
        if (parts.length > 1) p.mServerPort = Integer.parseInt(parts[1]);
        return p;
    }
}

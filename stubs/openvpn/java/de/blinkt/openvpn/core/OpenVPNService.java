/*
 * Stand-in device for the OpenVPN engine library (de.blinkt.openvpn): see VpnProfile.
 */
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;

import de.blinkt.openvpn.VpnProfile;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

/**
 * The tunnel service. A start walks VpnStatus from LEVEL_START through the two connecting levels
 * to LEVEL_CONNECTED; while connected it sends a keepalive datagram to the profile's remote each
 * second and reports the bytes sent and any bytes that come back. stopVPN disconnects.
 */
public class OpenVPNService extends VpnService {
    private static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    private Thread worker;

    private final IBinder binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            boolean stopped = stopTunnel();
            stopSelf();
            return stopped;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && START_SERVICE.equals(intent.getAction())) return binder;
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = ProfileManager.getTemporaryProfile();
        if (profile == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        synchronized (this) {
            stopTunnel();
            worker = new Thread(() -> run(profile), "openvpn-standin");
            worker.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopTunnel();
        super.onDestroy();
    }

    private synchronized boolean stopTunnel() {
        if (worker == null) return false;
        worker.interrupt();
        worker = null;
        VpnStatus.updateStateString("NOPROCESS", ConnectionStatus.LEVEL_NOTCONNECTED);
        return true;
    }

    /** Reports only while this thread is still the tunnel, so nothing follows a stop. */
    private synchronized boolean report(Thread me, String state, ConnectionStatus level) {
        if (worker != me) return false;
        VpnStatus.updateStateString(state, level);
        return true;
    }

    /**
     * Sends plain UDP keepalives and opens no VPN interface or OpenVPN process, unlike the
     * engine's service, which runs OpenVPN and routes traffic through a tunnel; the connecting
     * levels here are timed 400 ms sleeps, not replies from the server.
     */
    private void run(VpnProfile p) {
        Thread me = Thread.currentThread();
        try (DatagramSocket socket = new DatagramSocket()) {
            report(me, "VPN_GENERATE_CONFIG", ConnectionStatus.LEVEL_START);
            InetSocketAddress remote = new InetSocketAddress(p.mServerName, p.mServerPort);
            if (remote.isUnresolved()) {
                report(me, "NONETWORK", ConnectionStatus.LEVEL_NONETWORK);
                return;
            }
            Thread.sleep(400);
            report(me, "WAIT", ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
            Thread.sleep(400);
            report(me, "AUTH", ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
            Thread.sleep(400);
            if (!report(me, "CONNECTED", ConnectionStatus.LEVEL_CONNECTED)) return;
            byte[] ping = new byte[16];
            byte[] reply = new byte[1500];
            long in = 0, out = 0;
            socket.setSoTimeout(200);
            while (!me.isInterrupted()) {
                socket.send(new DatagramPacket(ping, ping.length, remote));
                out += ping.length;
                try {
                    DatagramPacket r = new DatagramPacket(reply, reply.length);
                    socket.receive(r);
                    in += r.getLength();
                } catch (SocketTimeoutException ignored) {
                }
                synchronized (this) {
                    if (worker != me) return;
                    VpnStatus.updateByteCount(in, out);
                }
                Thread.sleep(1000);
            }
        } catch (InterruptedException ignored) {
        } catch (IOException e) {
            report(me, "NOPROCESS", ConnectionStatus.LEVEL_NOTCONNECTED);
        }
    }
}

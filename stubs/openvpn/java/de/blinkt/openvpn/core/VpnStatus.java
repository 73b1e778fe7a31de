/*
 * Stand-in device for the OpenVPN engine library (de.blinkt.openvpn): see VpnProfile.
 */
package de.blinkt.openvpn.core;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Process-wide connection state and traffic totals, with their listeners. */
public class VpnStatus {
    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    private static final List<StateListener> stateListener = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> byteCountListener = new CopyOnWriteArrayList<>();
    private static String mLastState = "NOPROCESS";
    private static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static final long[] mLastByteCount = {0, 0, 0, 0};

    public static boolean isVPNActive() {
        return mLastLevel != ConnectionStatus.LEVEL_AUTH_FAILED && mLastLevel != ConnectionStatus.LEVEL_NOTCONNECTED;
    }

    /** A new listener hears the last state at once. */
    public static synchronized void addStateListener(StateListener sl) {
        if (!stateListener.contains(sl)) {
            stateListener.add(sl);
            sl.updateState(mLastState, "", 0, mLastLevel, null);
        }
    }

    public static void removeStateListener(StateListener sl) {
        stateListener.remove(sl);
    }

    /** A new listener hears the last counts at once. */
    public static synchronized void addByteCountListener(ByteCountListener bcl) {
        bcl.updateByteCount(mLastByteCount[0], mLastByteCount[1], mLastByteCount[2], mLastByteCount[3]);
        byteCountListener.add(bcl);
    }

    public static void removeByteCountListener(ByteCountListener bcl) {
        byteCountListener.remove(bcl);
    }

    static synchronized void updateStateString(String state, ConnectionStatus level) {
        mLastState = state;
        mLastLevel = level;
        for (StateListener sl : stateListener) sl.updateState(state, "", 0, level, null);
    }

    /** Totals since the tunnel started; listeners also get the change since the last report. */
    static synchronized void updateByteCount(long in, long out) {
        long diffIn = in - mLastByteCount[0], diffOut = out - mLastByteCount[1];
        mLastByteCount[0] = in;
        mLastByteCount[1] = out;
        mLastByteCount[2] = diffIn;
        mLastByteCount[3] = diffOut;
        for (ByteCountListener bcl : byteCountListener) bcl.updateByteCount(in, out, diffIn, diffOut);
    }
}

/*
 * Declares the static native entry points of the OsnClient library, which is loaded when this
 * class first initializes, so the first call to any method here runs the static block. There are
 * two groups of calls: _V1 calls start up from a licence string, and _V2 calls start up from a
 * settings string and add an agent URL and proxy credentials. Both groups create and destroy
 * tunnels through an OzConnectInfo object.
 */
package com.bralelor.api;

import android.util.Log;

public class OsnCApiWrapper {

    public final static String LOG_TAG = "OSNCApiWrapper";

    // Load the native libraries.
    static {
        Log.i(LOG_TAG, "Loading native libraries OsnClientJNI and P2PClient ...");
        System.loadLibrary("log");
        // OsnClient is loaded before OsnClientJNI. If any load throws, the class fails to
        // initialize and none of these methods can be used.
        System.loadLibrary("OsnClient");
        System.loadLibrary("OsnClientJNI");
        Log.i(LOG_TAG, "Load native libraries OsnClientJNI and OsnClient completed!");
    }

    public static native int startup_V1(String licences);

    public static native String getAPIVersion();

    public static native int shutdown_V1();

    public native static int createTunnel_V1(String deviceid, int serviceport, int localport, OzConnectInfo callback);

    public native static int destroyTunnel_V1(final OzConnectInfo callback);

    public static native int startup(String settings);

    public static native int shutdown_V2();

    public native static int createTunnel_V2(String deviceid, String agentUrl, int serviceport, int localport, String proxyUser, String proxyPass, OzConnectInfo callback);

    public native static int destroyTunnel_V2(final OzConnectInfo callback);

    public native static int setTunnelStatusListener(final OzConnectInfo callback);

    /**
     * Looks a tunnel up by its local port rather than by an OzConnectInfo.
     */
    public native static int getTunnelLastStatus(final int localPort);

    public native static long initTunnel();

    /**
     * Takes a long, which is the type initTunnel returns.
     */
    public native static int createTunnelSim(final long simData);
}

// Stand-in for Dahua NetSDK: a device search is a UDP probe to 127.0.0.1:${netsdk.port}; each answer's bytes are a serial number.
package com.company.NetSDK;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class INetSDK {
    private static final Map<Long, DatagramSocket> searches = new ConcurrentHashMap<Long, DatagramSocket>();
    private static long nextHandle = 1;
    private static CB_fDisConnect disConnect;
    private static NET_PARAM netParam;

    public static boolean Init(CB_fDisConnect callback) {
        disConnect = callback;
        return true;
    }

    public static boolean SetOptimizeMode(int mode, Object param) {
        return true;
    }

    /**
     * Stored only, and nothing here reads these timing values, unlike the NetSDK, where they set
     * its connection and wait timeouts.
     */
    public static void SetNetworkParam(NET_PARAM param) {
        netParam = param;
    }

    /** Sends one probe and hands every answer to the callback until StopSearchDevices; 0 when no socket opens. */
    public static long StartSearchDevices(final CB_fSearchDevicesCB callback) {
        final DatagramSocket socket;
        try {
            socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            byte[] probe = "search".getBytes("US-ASCII");
            socket.send(new DatagramPacket(probe, probe.length, InetAddress.getLoopbackAddress(),
                    Integer.getInteger("netsdk.port", 40100)));
        } catch (Exception e) {
            return 0;
        }
        final long handle;
        synchronized (INetSDK.class) {
            handle = nextHandle++;
        }
        searches.put(handle, socket);
        new Thread("NetSDK-search") {
            public void run() {
                byte[] buf = new byte[512];
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        socket.receive(p);
                        DEVICE_NET_INFO_EX info = new DEVICE_NET_INFO_EX();
                        System.arraycopy(p.getData(), 0, info.szSerialNo, 0, Math.min(p.getLength(), info.szSerialNo.length));
                        callback.invoke(info);
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        }.start();
        return handle;
    }

    public static boolean StopSearchDevices(long handle) {
        DatagramSocket socket = searches.remove(handle);
        if (socket == null) return false;
        socket.close();
        return true;
    }
}

// Stand-in for Hikvision SADP device search: UDP probes to 127.0.0.1:${sadp.port}; each answer's bytes are a device's serial number.
package com.hikvision.sadp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class Sadp {
    private static final Sadp instance = new Sadp();
    private volatile DatagramSocket socket;
    private volatile int intervalSeconds;
    private int lastError;

    public static Sadp getInstance() {
        return instance;
    }

    public int SADP_GetLastError() {
        return lastError;
    }

    public boolean SADP_Clearup() {
        return SADP_Stop();
    }

    /** Sends a probe now and every auto-request interval after; answers reach the callback until SADP_Stop. */
    public synchronized boolean SADP_Start_V30(final DeviceFindCallBack callback) {
        SADP_Stop();
        final DatagramSocket s;
        try {
            // Probes go only to loopback, while real SADP searches the local network by multicast.
            s = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            probe(s);
        } catch (Exception e) {
            lastError = 1;
            return false;
        }
        lastError = 0;
        socket = s;
        new Thread("SADP-receive") {
            public void run() {
                byte[] buf = new byte[512];
                try {
                    while (true) {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        s.receive(p);
                        SADP_DEVICE_INFO info = new SADP_DEVICE_INFO();
                        // Only the serial number is filled, from the answer's raw bytes cut at 48,
                        // while real SADP parses each device reply into the whole record.
                        System.arraycopy(p.getData(), 0, info.szSerialNO, 0, Math.min(p.getLength(), info.szSerialNO.length));
                        callback.fDeviceFindCallBack(info);
                    }
                } catch (Exception e) {
                    // closed by SADP_Stop
                }
            }
        }.start();
        new Thread("SADP-probe") {
            public void run() {
                try {
                    while (!s.isClosed()) {
                        Thread.sleep(Math.max(1, intervalSeconds) * 1000L);
                        if (intervalSeconds > 0) probe(s);
                    }
                } catch (Exception e) {
                    // closed by SADP_Stop
                }
            }
        }.start();
        return true;
    }

    private static void probe(DatagramSocket s) throws Exception {
        byte[] probe = "sadp".getBytes("US-ASCII");
        s.send(new DatagramPacket(probe, probe.length, InetAddress.getLoopbackAddress(), Integer.getInteger("sadp.port", 40102)));
    }

    public boolean SADP_SetAutoRequestInterval(int seconds) {
        intervalSeconds = seconds;
        return true;
    }

    public synchronized boolean SADP_Stop() {
        if (socket == null) return false;
        socket.close();
        socket = null;
        return true;
    }
}

// Stand-in for Hikvision's smart config sender: sends "ssid\npassword" over UDP to 127.0.0.1:${hikvision.wifi.port} every 200 ms until a().
package com.hikvision.wifi.a;

import android.content.Context;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class f {
    private volatile DatagramSocket socket;

    public f(Context context, String localAddress) {
    }

    /** Starts sending; 1 while sending, 3 when no socket opens. */
    public synchronized int a(String ssid, String password) {
        a();
        final DatagramSocket s;
        final byte[] data;
        try {
            s = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            data = (ssid + "\n" + (password == null ? "" : password)).getBytes("UTF-8");
        } catch (Exception e) {
            return 3;
        }
        socket = s;
        new Thread("EZ-smartconfig") {
            public void run() {
                try {
                    while (!s.isClosed()) {
                        // Credentials go as plain text to loopback only, while the real sender
                        // transmits over Wi-Fi for a device on the network.
                        s.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(),
                                Integer.getInteger("hikvision.wifi.port", 40103)));
                        Thread.sleep(200);
                    }
                } catch (Exception e) {
                    // closed by a()
                }
            }
        }.start();
        return 1;
    }

    public synchronized void a() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}

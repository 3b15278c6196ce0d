// Stand-in for Dahua's LinkIPC smart config: sends the given packet over UDP to 127.0.0.1:${linkipc.port} every 200 ms until stopped.
package com.mm.android.lc.smartConfig;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class LinkIPC {
    private volatile DatagramSocket socket;

    public synchronized int native_multi_start(final byte[] data) {
        native_multi_stop();
        final DatagramSocket s;
        try {
            s = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        } catch (Exception e) {
            return -1;
        }
        socket = s;
        new Thread("LinkIPC") {
            public void run() {
                try {
                    while (!s.isClosed()) {
                        // The packet reaches loopback only, while the real call sends over the
                        // Wi-Fi network for a device to pick up.
                        s.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(),
                                Integer.getInteger("linkipc.port", 40101)));
                        Thread.sleep(200);
                    }
                } catch (Exception e) {
                    // closed by native_multi_stop
                }
            }
        }.start();
        return 0;
    }

    public synchronized int native_multi_stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        return 0;
    }
}

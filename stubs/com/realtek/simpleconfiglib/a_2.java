// Stand-in for Realtek's SimpleConfig library: sends ssid, password, pin and bssid over UDP to 127.0.0.1:${simpleconfig.port} and reports the device's answer (first byte 0: what 0, else what -1; no answer within b ms: what -1) to handler a.
package com.realtek.simpleconfiglib;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class a_2 {
    /** Total time to wait for the device, ms. */
    public static int b = 120000;
    public static int c_3;
    public static int d_3;
    /** Time between sends, ms. */
    public static int e = 1000;
    /** Extra delay before each send, ms. */
    public static int f;
    public static int g;

    public Handler a;
    private Context context;
    private boolean enabled;
    private String pin, name, ssid, password, bssid;
    private volatile DatagramSocket socket;

    public void k() {
        o();
        j();
    }

    public void a(Context context) {
        this.context = context;
    }

    public void a(boolean enabled) {
        this.enabled = enabled;
    }

    private WifiInfo info() {
        WifiManager wm = context == null ? null : (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wm == null ? null : wm.getConnectionInfo();
    }

    /** The SSID the phone is connected to, as Android reports it; empty when unknown. */
    public String f() {
        WifiInfo wi = info();
        return wi == null || wi.getSSID() == null ? "" : wi.getSSID();
    }

    public String g() {
        WifiInfo wi = info();
        return wi == null ? null : wi.getBSSID();
    }

    /** The phone's Wi-Fi IPv4 address, 0 while it has none. */
    public int i() {
        WifiInfo wi = info();
        return wi == null ? 0 : wi.getIpAddress();
    }

    public void j() {
        pin = name = ssid = password = bssid = null;
    }

    public void e(String pin) {
        this.pin = pin;
    }

    public void f(String name) {
        this.name = name;
    }

    public void b(String ssid) {
        this.ssid = ssid;
    }

    public void c(String password) {
        this.password = password;
    }

    public void d(String bssid) {
        this.bssid = bssid;
    }

    public synchronized void a(String arg0, String arg1) {
        o();
        if (!enabled) return;
        final DatagramSocket s;
        final byte[] data;
        try {
            s = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            data = (text(ssid) + "\n" + text(password) + "\n" + text(pin) + "\n" + text(bssid) + "\n" + text(name)).getBytes("UTF-8");
        } catch (Exception ex) {
            report(-1);
            return;
        }
        socket = s;
        new Thread("SimpleConfig") {
            public void run() {
                long end = System.currentTimeMillis() + b;
                byte[] buf = new byte[64];
                try {
                    while (System.currentTimeMillis() < end) {
                        if (f > 0) Thread.sleep(f);
                        // Credentials go as plain text to loopback only, while Realtek
                        // SimpleConfig transmits over Wi-Fi for the device to pick up. A reply
                        // whose first byte is 0 counts as success.
                        s.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(),
                                Integer.getInteger("simpleconfig.port", 40104)));
                        s.setSoTimeout(Math.max(1, e));
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        try {
                            s.receive(p);
                        } catch (SocketTimeoutException t) {
                            continue;
                        }
                        report(p.getLength() > 0 && buf[0] == 0 ? 0 : -1);
                        return;
                    }
                    report(-1);
                } catch (Exception ex) {
                    // closed by o()
                } finally {
                    s.close();
                }
            }
        }.start();
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    private void report(int what) {
        Handler h = a;
        if (h != null) h.obtainMessage(what).sendToTarget();
    }

    public synchronized void o() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}

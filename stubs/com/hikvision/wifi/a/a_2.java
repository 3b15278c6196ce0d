// Stand-in for Hikvision's Wi-Fi config helper: gives the phone's Wi-Fi IP address as text (empty when it has none).
package com.hikvision.wifi.a;

import android.content.Context;
import android.net.wifi.WifiManager;

public class a_2 {
    public static String a(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int ip = wm == null || wm.getConnectionInfo() == null ? 0 : wm.getConnectionInfo().getIpAddress();
        if (ip == 0) return "";
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
    }
}

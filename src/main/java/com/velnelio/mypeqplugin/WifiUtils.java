/*
 * Reads, from the last Wi-Fi scan, the security kind of a named network, and reads the phone's
 * Wi-Fi MAC address; each answers an empty string whenever the system gives no data.
 */
package com.velnelio.mypeqplugin;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;
import java.util.Locale;

/**
 * Wi-Fi facts for the smart config packets: the security of a network from the last scan and the
 * phone's Wi-Fi MAC address.
 */
public class WifiUtils {

    /**
     * "WPA2", "WPA", "WEP" or "Open" from the capabilities of the scan result named ssid (quotes
     * ignored); empty when the scan does not list it. WPA2 is tested first because it contains "WPA".
     */
    public static String getSecurityType(Context context, String ssid) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // A missing WifiManager, a missing scan list or a null ssid all give "".
        List<ScanResult> results = wm == null ? null : wm.getScanResults();
        if (results == null || ssid == null) {
            return "";
        }
        for (ScanResult result : results) {
            // Quotes are stripped from both names, so "\"home\"" matches "home"; the first
            // matching result decides.
            if (result.SSID != null && result.SSID.replaceAll("\"", "").equals(ssid.replaceAll("\"", ""))) {
                String cap = result.capabilities == null ? "" : result.capabilities.toUpperCase(Locale.US);
                if (cap.contains("WPA2")) {
                    return "WPA2";
                } else if (cap.contains("WPA")) {
                    return "WPA";
                } else if (cap.contains("WEP")) {
                    return "WEP";
                }
                // A listed network whose capabilities name none of the three, or are null, counts
                // as Open.
                return "Open";
            }
        }
        return "";
    }

    /** The Wi-Fi MAC address as colon-separated hex, or empty when Android gives none. */
    public static String getMacAddress(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        String mac = info == null ? null : info.getMacAddress();
        // A null address becomes "" so callers can concatenate it without checks.
        return mac == null ? "" : mac;
    }
}

package com.velnelio.mypeqplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelnono.safebyswann.PageShadow;
import com.pelnono.safebyswann.wrapper;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

/** Smart config driven through velnelioPlugin; the test plays the cameras on 127.0.0.1 UDP ports. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class SmartConfigTest {
    static final String[] PORTS = {"netsdk.port", "linkipc.port", "sadp.port", "hikvision.wifi.port", "simpleconfig.port"};
    final Map<String, DatagramSocket> devices = new HashMap<String, DatagramSocket>();
    wrapper activity;
    WebView page;
    velnelioPlugin plugin;
    WifiManager wifi;

    @Before
    public void setUp() throws Exception {
        EzWifiConfigManager.instance = null;
        for (String port : PORTS) {
            DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            s.setSoTimeout(10000);
            devices.put(port, s);
            System.setProperty(port, String.valueOf(s.getLocalPort()));
        }
        activity = Robolectric.buildActivity(wrapper.class).setup().get();
        page = (WebView) ((ViewGroup) activity.findViewById(0x00100000)).getChildAt(0);
        plugin = (velnelioPlugin) shadowOf(page).getJavascriptInterface("velnelioPlugin");
        wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
    }

    @After
    public void tearDown() {
        plugin.cancelSmartConfig();
        if (EzWifiConfigManager.instance != null) EzWifiConfigManager.instance.stopSadp();
        for (DatagramSocket s : devices.values()) s.close();
    }

    /** The phone is connected to the network connected (and has an address) and the scan lists ssid with caps. */
    void wifi(String connected, String ssid, String caps) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(connected);
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setMacAddress("a4:5e:60:01:02:03");
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 1, 20}));
        for (Context c : new Context[] {activity, activity.getApplicationContext()}) {
            WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
            shadowOf(wm).setConnectionInfo(info);
            shadowOf(wm).setScanResults(Arrays.asList(ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", caps, -50, 2412)));
        }
    }

    DatagramPacket receive(String port) throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[512], 512);
        devices.get(port).receive(p);
        return p;
    }

    void answer(String port, DatagramPacket to, byte[] data) throws Exception {
        devices.get(port).send(new DatagramPacket(data, data.length, to.getSocketAddress()));
    }

    /** Receives on port until the packet is the expected one (a stopped sender may have left others queued). */
    void awaitPacket(String port, byte[] expected) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; ; ) {
            DatagramPacket p = receive(port);
            if (Arrays.equals(expected, Arrays.copyOf(p.getData(), p.getLength()))) return;
            assertTrue("no packet " + Arrays.toString(expected), System.currentTimeMillis() < end);
        }
    }

    /** Advances the clock and runs what every looper has due. */
    static void advance(Duration d) {
        ShadowSystemClock.advanceBy(d);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().isAlive()) shadowOf(looper).idle();
        }
    }

    String callback(int id, String args) {
        return "PLUGIN._nativeCallbacks[" + id + "](" + args + ")";
    }

    static byte[] serial(String text) {
        return Arrays.copyOf(text.getBytes(), 48);
    }

    void awaitTrue(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(10)) {
            assertTrue("condition not met in 10 s", System.currentTimeMillis() < end);
        }
    }

    @Test
    public void dahuaCameraFoundBySerialStopsEzConfig() throws Exception {
        wifi("home", "home", "[WPA2-PSK-CCMP][ESS]");
        plugin.startSmartConfig(7, "dahua-camera", "SN0123456789ABC", "home", "secret1");
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        answer("netsdk.port", receive("netsdk.port"), serial("SN0123456789ABC"));
        PageShadow.await(page, callback(7, "true, {\"type\": 1}"));
        awaitTrue(() -> shadowOf(wifi).getActiveLockCount() == 0);
    }

    @Test
    public void dahuaCameraWithThePhoneOffTheSsidReportsType2() throws Exception {
        wifi("other", "home", "[WPA2-PSK-CCMP][ESS]");
        plugin.startSmartConfig(8, "hikvision-camera", "SN0123456789ABC", "home", "secret1");
        PageShadow.await(page, callback(8, "false, {\"type\": 2}"));
    }

    @Test
    public void ezWifiFindsTheDeviceBySadpOrTimesOut() throws Exception {
        wifi("home", "home", "[WPA2-PSK-CCMP][ESS]");
        plugin.startSmartConfig(3, "ez-wifi-config", "abcdef123456", "home", "secret1");
        advance(Duration.ofSeconds(3));
        answer("sadp.port", receive("sadp.port"), serial("ABCDEF1234567890"));
        PageShadow.await(page, callback(3, "true, {\"type\": 1}"));
        File wave = new File(activity.getCacheDir(), "voicemsg11.wav");
        awaitTrue(() -> wave.length() > 44);
        assertEquals("RIFF", new String(Arrays.copyOf(Files.readAllBytes(wave.toPath()), 4)));

        plugin.startSmartConfig(4, "ez-wifi-config", "abcdef123456", "home", "secret1");
        advance(Duration.ofMinutes(2));
        PageShadow.await(page, callback(4, "false, {\"type\": 3}"));
        answer("sadp.port", receive("sadp.port"), serial("ABCDEF1234567890")); // SADP ended with the session
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        for (String script : PageShadow.scripts(page)) assertFalse(script, script.contains("[4](true"));
    }

    @Test
    public void momentumCameraConfirmsOrFails() throws Exception {
        wifi("home", "home", "[WPA2-PSK-CCMP][ESS]");
        plugin.startSmartConfig(1, "momentum-camera", "cam", "home", "secret1");
        DatagramPacket sent = receive("simpleconfig.port");
        assertTrue(new String(sent.getData(), 0, sent.getLength()).startsWith("home\nsecret1\n"));
        answer("simpleconfig.port", sent, new byte[] {0});
        PageShadow.await(page, callback(1, "true, {\"type\": 1}"));

        wifi("home", "elsewhere", "[ESS]"); // home is not in the scan: its password still goes out
        plugin.startSmartConfig(2, "momentum-camera", "cam", "home", "secret1");
        sent = receive("simpleconfig.port");
        assertTrue(new String(sent.getData(), 0, sent.getLength()).startsWith("home\nsecret1\n"));
        answer("simpleconfig.port", sent, new byte[] {1});
        PageShadow.await(page, callback(2, "false, {\"type\": 2}"));

        wifi("home", "home", "[ESS]"); // the phone gets its address while the config waits for it
        shadowOf(wifi.getConnectionInfo()).setInetAddress(null);
        Executors.newSingleThreadScheduledExecutor().schedule(() -> shadowOf(wifi.getConnectionInfo()).setInetAddress(InetAddress.getLoopbackAddress()), 600, TimeUnit.MILLISECONDS);
        plugin.startSmartConfig(6, "momentum-camera", "cam", "home", "secret1");
        answer("simpleconfig.port", receive("simpleconfig.port"), new byte[] {0});
        PageShadow.await(page, callback(6, "true, {\"type\": 1}"));

        wifi("other", "home", "[WPA2-PSK-CCMP][ESS]");
        plugin.startSmartConfig(5, "momentum-camera", "cam", "home", "secret1");
        PageShadow.await(page, callback(5, "false, {\"type\": 2}"));
    }

    @Test
    public void unknownTypeFailsAndANewStartStopsWhatRuns() throws Exception {
        wifi("home", "home", "[WPA2-PSK-CCMP][ESS]");
        plugin.startSmartConfig(10, "dahua-camera", "SN0123456789ABC", "home", "secret1");
        DatagramPacket probe = receive("netsdk.port");
        advance(Duration.ZERO); // the search has started, its repeat posted
        plugin.startSmartConfig(9, "doorbell", "x", "home", "secret1");
        PageShadow.await(page, callback(9, "false, {type: -1}"));
        advance(Duration.ZERO);
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        answer("netsdk.port", probe, serial("SN0123456789ABC"));
        advance(Duration.ofMinutes(3));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        for (String script : PageShadow.scripts(page)) assertFalse(script, script.contains("[10]"));
    }

    /** Dahua's packet: 0x10, security type (WPA2 tested before WPA), then length-prefixed ssid, password, serial. */
    @Test
    public void dahuaPacketLayoutAndSecurityTypes() throws Exception {
        String[][] cases = {{"[WPA2-PSK-CCMP][WPA-PSK-TKIP][ESS]", "12"}, {"[WPA-PSK-CCMP][ESS]", "5"}, {"[WEP_Shared][ESS]", "3"}, {"[ESS]", "0"}};
        for (String[] c : cases) {
            wifi("home", "home", c[0]);
            plugin.startSmartConfig(11, "dahua-camera", "SN0123456789ABC", "home", "abc12345");
            awaitPacket("linkipc.port", ("\u0010" + (char) Integer.parseInt(c[1]) + "\u0004home\u0008abc12345\u000fSN0123456789ABC").getBytes());
            plugin.cancelSmartConfig();
        }
        wifi("home", "home", "[ESS]");
        plugin.startSmartConfig(12, "dahua-camera", "S1", "home", "");
        awaitPacket("linkipc.port", "\u0010\u0000\u0004home\u0000\u0002S1".getBytes());
    }

    /** EZ packet: security byte (Open 0, WEP 1, WPA/WPA2 2, unknown 0x80), six MAC bytes, then the password. */
    @Test
    public void ezConfigPacket() throws Exception {
        wifi("home", "home", "[WEP]");
        assertArrayEquals(new byte[] {1, (byte) 0xa4, 0x5e, 0x60, 1, 2, 3, 'a', 'b', 'c'},
                EzWifiConfigManager.buildConfigPacket(activity, "home", "abc"));
        wifi("home", "home", "[WPA2-PSK-CCMP][WPA-PSK-CCMP]");
        assertEquals(2, EzWifiConfigManager.buildConfigPacket(activity, "home", "abc")[0]);
        wifi("home", "home", "[ESS]");
        assertArrayEquals(new byte[] {0, (byte) 0xa4, 0x5e, 0x60, 1, 2, 3},
                EzWifiConfigManager.buildConfigPacket(activity, "home", ""));
        assertEquals((byte) 0x80, EzWifiConfigManager.buildConfigPacket(activity, "elsewhere", "abc")[0]);
    }
}

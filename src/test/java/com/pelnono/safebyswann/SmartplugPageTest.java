package com.pelnono.safebyswann;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.altevel.discovery.NotifyListener;
import com.altevel.discovery.PacketBuilder;
import com.velnelio.mypeqplugin.velnelioPlugin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Smart plug config: the page starts it through velnelioPlugin; the test plays the plug on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class SmartplugPageTest {
    /**
     * Both fields are set only by start(); stop() checks plugin for null because of this.
     */
    WebView webView;
    velnelioPlugin plugin;

    void start(int callbackId, String deviceName) {
        wrapper activity = Robolectric.buildActivity(wrapper.class).setup().get();
        webView = activity.chromeClient.webView;
        // This is the object the activity registered on the WebView under the name the page uses.
        plugin = (velnelioPlugin) shadowOf(webView).getJavascriptInterface("velnelioPlugin");
        plugin.startSmartConfig(callbackId, "smartplug", deviceName, "homenet", "secret");
    }

    /** The looper of the newest SmartplugConfigManager, whose rounds are timed on it. */
    static ShadowLooper rounds() {
        // Earlier tests leave such threads behind; thread ids are assigned in increasing order, so
        // the highest id belongs to the newest manager.
        Looper found = null;
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if (l.getThread().getName().equals("SmartConfigHandlerThread")
                    && (found == null || l.getThread().getId() > found.getThread().getId())) found = l;
        }
        return shadowOf(found);
    }

    static String result(int id, String ok, int type) {
        // For example, id 2, "true" and type 1 give try {PLUGIN._nativeCallbacks[2](true, {"type":
        // 1});} catch(e) {tmts.log(e);}.
        return "try {PLUGIN._nativeCallbacks[" + id + "](" + ok + ", {\"type\": " + type + "});} catch(e) {tmts.log(e);}";
    }

    /** After the result, no more rounds run and nothing more is reported. */
    void noMoreRounds() {
        // 46 steps of 5 s make 230 s, past the 225 s that all rounds take; only the single result
        // may have been recorded by the end.
        for (int s = 0; s < 230; s += 5) rounds().idleFor(Duration.ofSeconds(5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, PageShadow.scripts(webView).size());
    }

    @After
    public void stop() {
        if (plugin != null) plugin.cancelSmartConfig();
        NotifyListener.getInstance().stop();
    }

    @Test
    public void plugNotifyOnTheListenersPortFromExtraDataIsSuccess() throws Exception {
        DatagramSocket held = null;
        try {
            // Holding 25010 forces the listener onto another port. If the port is already taken
            // elsewhere, the effect is the same, so the failure is ignored.
            held = new DatagramSocket(25010);
        } catch (SocketException alreadyTaken) {
        }
        try {
            start(1, "PLUG-1");
            // 25010 is taken, so the listener's port goes out as extra data: flag 1, low byte, high byte
            assertEquals(3, PacketBuilder.extraLength);
            assertEquals(1, PacketBuilder.extraData[0]);
            notifyPlug();
            assertEquals(result(1, "true", 1), PageShadow.await(webView, "_nativeCallbacks[1]"));
            noMoreRounds();
        } finally {
            if (held != null) held.close();
        }
    }

    /** The plug's notify, to the listener's port: 25010 unless sent as extra data. */
    static void notifyPlug() throws Exception {
        // The port is little-endian after the flag byte; for example, bytes 1, 0x9B, 0x61 give
        // 0x619B = 24987. The & 0xFF keeps bytes above 127 from sign-extending.
        int port = PacketBuilder.extraLength == 0 ? 25010 : (PacketBuilder.extraData[1] & 0xFF) | (PacketBuilder.extraData[2] & 0xFF) << 8;
        // A smartok event line with a MAC, version and capability field, ending in CRLF.
        byte[] notify = "xcmd_notify:1:event=smartok,mac=AC:CF:23:00:11:22,ver=1.0.3,cap=sw;,\r\n".getBytes("UTF-8");
        DatagramSocket plug = new DatagramSocket();
        plug.send(new DatagramPacket(notify, notify.length, InetAddress.getByName("127.0.0.1"), port));
        plug.close();
    }

    @Test
    public void laterRunsInTheSameAppHearThePlug() throws Exception {
        // Ids 4 to 8 run five configs in one activity, each started after the last one succeeded,
        // and every one must still hear the plug's notify.
        start(4, "PLUG");
        for (int id = 4; id < 9; id++) {
            if (id > 4) plugin.startSmartConfig(id, "smartplug", "PLUG", "homenet", "secret");
            notifyPlug();
            assertEquals(result(id, "true", 1), PageShadow.await(webView, "_nativeCallbacks[" + id + "]"));
        }
    }

    @Test
    public void scanAnswerEndingInTheDeviceNameIsSuccess() throws Exception {
        // The plug listens on loopback port 25000 for the search probe; the 5 s timeout makes
        // receive fail instead of hanging.
        DatagramSocket plug = new DatagramSocket(25000, InetAddress.getByName("127.0.0.1"));
        try {
            plug.setSoTimeout(5000);
            start(2, "PLUG-2");
            rounds().idleFor(Duration.ofSeconds(10)); // the first config round ends, the search round starts
            DatagramPacket probe = new DatagramPacket(new byte[512], 512);
            plug.receive(probe);
            byte[] answer = "xcmd_rsp:0:ret=0,mac=AC:CF:23:00:11:33,ver=1.0.3,cap=sw;,PLUG-2".getBytes("UTF-8");
            // The answer goes back to the probe's source address and ends in the configured device
            // name, PLUG-2.
            plug.send(new DatagramPacket(answer, answer.length, probe.getSocketAddress()));
            assertEquals(result(2, "true", 1), PageShadow.await(webView, "_nativeCallbacks[2]"));
            noMoreRounds();
        } finally {
            plug.close();
        }
    }

    @Test
    public void noAnswerInFiveRoundsIsTimeout() throws Exception {
        start(3, "PLUG-3");
        // rounds of 10 s config and 5 s search, each one longer: 225 s in all
        for (int s = 0; s < 230; s += 5) rounds().idleFor(Duration.ofSeconds(5));
        // With no answer, the page gets false with type 3, and nothing else is recorded.
        assertEquals(result(3, "false", 3), PageShadow.await(webView, "_nativeCallbacks[3]"));
        assertEquals(1, PageShadow.scripts(webView).size());
    }
}

/*
 * Robolectric tests of the discovery rules: how notify messages and scan answers are parsed and
 * reported once per MAC, how smart config and Wi-Fi packets are laid out and summed, that a
 * restarted multicast sends the new names, and that a short probe config is ignored. Listener
 * calls are collected into reports, and awaitReports runs the main looper until enough of them
 * arrive. After each test stop() ends discovery, since Discovery and the schedulers are singletons
 * shared by all tests.
 */
package com.altevel.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryRulesTest {
    final List<String> reports = new ArrayList<String>();

    final Discovery.Listener listener = new Discovery.Listener() {
        public void onNotify(String ip, String mac, String ver, String cap, String ext) {
            reports.add("notify " + ip + " " + mac + " " + ver + " " + cap + " " + ext);
        }
        public void onScanAnswer(String ip, String mac, String ver, String cap, String ext) {
            reports.add("scan " + ip + " " + mac + " " + ver + " " + cap + " " + ext);
        }
    };

    void awaitReports(int n) throws InterruptedException {
        // Runs the main looper so that posted listener calls are made; it gives up after 10 s and
        // leaves the assertion to fail.
        for (long end = System.currentTimeMillis() + 10000; reports.size() < n && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void stop() {
        Discovery.getInstance().stop();
    }

    @Test
    public void notifyNeedsItsFieldOrderAndReportsEachMacOnce() throws Exception {
        Discovery.getInstance().setListener(listener);
        NotifyListener n = NotifyListener.getInstance();
        n.handleNotify("10.0.0.5", "xcmd_notify:1:mac=N0,event=smartok,ver=1,cap=c,");
        n.handleNotify("10.0.0.5", "xcmd_notify:1:event=smartup,mac=N0,ver=1,cap=c,");
        n.handleNotify("10.0.0.5", "xcmd_notify:1:event=smartok,ver=1,mac=N0,cap=c,");
        n.handleNotify("10.0.0.5", "xcmd_notify:1:event=smartok,mac=N1,ver=1.2,cap=x;y,tail");
        n.handleNotify("10.0.0.6", "xcmd_notify:2:event=smartok,mac=N1,ver=1.3,cap=z,");
        n.handleNotify("10.0.0.7", "xcmd_notify:3:event=smartok,mac=N2,ver=2,cap=,");
        awaitReports(2);
        assertEquals(Arrays.asList("notify 10.0.0.5 N1 1.2 x;y tail", "notify 10.0.0.7 N2 2  "), reports);
    }

    @Test
    public void scanAnswersAreReadAsPairsUpToCapAndEachMacOnce() throws Exception {
        // Receives the probes startScan sends to loopback port 25000 and answers them from the
        // same socket.
        DatagramSocket plug = new DatagramSocket(25000, InetAddress.getByName("127.0.0.1"));
        try {
            plug.setSoTimeout(5000);
            Discovery.getInstance().setListener(listener);
            Discovery.getInstance().startScan();
            // BB has no ver before cap and is not reported, while AA's fields may come in any
            // order before cap. AA's repeat in the second round is ignored and CC is new; the
            // probe number also rises from 0 to 1.
            answer(plug, "xcmd_req:0:cmd=info,", "xcmd_rsp:0:ret=0,mac=BB,foo=1,cap=c,X", "xcmd_rsp:0:ver=2.0,ret=0,mac=AA,cap=c1;c2,NAME");
            answer(plug, "xcmd_req:1:cmd=info,", "xcmd_rsp:1:ret=0,mac=AA,ver=9,cap=c,NAME", "xcmd_rsp:1:ret=0,mac=CC,ver=3,cap=d,");
            awaitReports(2);
            assertEquals(Arrays.asList("scan 127.0.0.1 AA 2.0 c1;c2 NAME", "scan 127.0.0.1 CC 3 d "), reports);
        } finally {
            plug.close();
        }
    }

    static void answer(DatagramSocket plug, String probe, String... answers) throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[512], 512);
        plug.receive(p);
        // The probe must be exactly this text followed by CRLF.
        assertEquals(probe + "\r\n", new String(p.getData(), 0, p.getLength(), "UTF-8"));
        for (String a : answers) {
            // a.length() counts chars; these answers are ASCII only, so the count equals the byte
            // count.
            plug.send(new DatagramPacket(a.getBytes("UTF-8"), a.length(), p.getSocketAddress()));
        }
    }

    @Test
    public void smartConfigPacketCutsExtraDataToFitAndSumsThePayload() {
        PacketBuilder.ssid = "homenet-01";
        PacketBuilder.password = "secret-pass!";
        byte[] extra = new byte[80];
        for (int i = 0; i < extra.length; i++) extra[i] = (byte) (200 + i);
        Discovery.getInstance().setExtraData(extra, extra.length);
        byte[] b = new byte[128];
        // 80 extra bytes do not fit: with 10 + 12 name bytes and 4 header bytes, 100 total leaves
        // room for 74. b[0] is 74 + 0x10, b[2] and b[3] are the name lengths, and b[99] is the
        // last extra byte kept, (byte)(200 + 73), which is (byte)273.
        assertEquals(100, PacketBuilder.buildSmartConfigPacket(b));
        assertEquals(74, PacketBuilder.extraLength);
        assertEquals(74 + 0x10, b[0]);
        assertEquals(10, b[2]);
        assertEquals(12, b[3]);
        assertEquals((byte) 273, b[99]);
        assertEquals(0, b[100]);
        int sum = 0;
        for (byte x : ("homenet-01" + "secret-pass!").getBytes()) sum += x;
        for (int i = 0; i < 74; i++) sum += extra[i];
        assertEquals((byte) sum, b[1]);
        // Clears the extra data on the shared singleton so later tests build without it.
        Discovery.getInstance().setExtraData(null, 0);
    }

    @Test
    public void wifiPacketChecksumCoversLengthsSsidAndPassword() {
        PacketBuilder.ssid = "abcd";
        PacketBuilder.password = "12345678";
        byte[] b = new byte[128];
        assertEquals(15, PacketBuilder.buildWifiPacket(b));
        // The checksum starts from both lengths, 4 + 8, then adds every name byte; the layout is
        // sum, two lengths, then 12 name bytes, 3 + 12 = 15.
        int sum = 4 + 8;
        for (byte x : "abcd12345678".getBytes()) sum += x;
        assertEquals((byte) sum, b[0]);
        assertEquals("abcd12345678", new String(b, 3, 12));
    }

    @Test
    public void packetsCountTheBytesOfNonAsciiNames() {
        PacketBuilder.ssid = "Caf\u00e9";
        PacketBuilder.password = "ma\u00f1ana";
        Discovery.getInstance().setExtraData(null, 0);
        byte[] b = new byte[128];
        // Lengths are byte counts from getBytes(), not char counts, so the accented letters are
        // counted by their encoded size.
        int n = "Caf\u00e9ma\u00f1ana".getBytes().length;
        assertEquals(4 + n, PacketBuilder.buildSmartConfigPacket(b));
        assertEquals("Caf\u00e9ma\u00f1ana", new String(b, 4, n));
        assertEquals(3 + n, PacketBuilder.buildWifiPacket(b));
        assertEquals("Caf\u00e9".getBytes().length, b[1]);
        assertEquals("Caf\u00e9ma\u00f1ana", new String(b, 3, n));
    }

    /** Multicast: data packet i has length 31 + i, one per two bytes of [sum][lengths][ssid][password]. */
    @Test
    public void multicastRestartSendsEveryByteOfTheNewNames() throws Exception {
        DatagramSocket dev = new DatagramSocket(6001, InetAddress.getByName("127.0.0.1"));
        try {
            dev.setSoTimeout(5000);
            PacketBuilder.timeout = 10000;
            PacketBuilder.ssid = "old";
            PacketBuilder.password = "x";
            MulticastScheduler.getInstance().start();
            // The first packet only proves the first run started; the second run must then send
            // the new names.
            dev.receive(new DatagramPacket(new byte[1024], 1024));
            MulticastScheduler.getInstance().stop();
            PacketBuilder.ssid = "Caf\u00e9";
            PacketBuilder.password = "ma\u00f1ana";
            MulticastScheduler.getInstance().start();
            // There is one data packet per two bytes of sum, lengths and names, rounded up, and
            // packet i has length 31 + i. With 12 name bytes that is (3 + 12 + 1) / 2 = 8 packets,
            // so the last has length 38.
            int last = 30 + (3 + "Caf\u00e9ma\u00f1ana".getBytes().length + 1) / 2;
            DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
            for (long end = System.currentTimeMillis() + 5000; p.getLength() != last; dev.receive(p)) {
                assertTrue("no packet of length " + last, System.currentTimeMillis() < end);
            }
        } finally {
            MulticastScheduler.getInstance().stop();
            dev.close();
        }
    }

    @Test
    public void shortProbeConfigIsIgnored() throws Exception {
        byte[] defaults = {0x1E, 0x1E, 0x64, 0, 1, 1, 5, 0x1E, 0x0F, 0x64, 0, 1, 1, 5};
        byte[] full = defaults.clone();
        full[0] = 40;
        // Only indices 0 and 7 differ between the configs: the full one gives start lengths 40 and
        // 50, and the 13-byte one would give 70 and 80.
        full[7] = 50;
        byte[] shortOne = full.clone();
        shortOne[0] = 70;
        shortOne[7] = 80;
        DatagramSocket dev = new DatagramSocket(6001, InetAddress.getByName("127.0.0.1"));
        try {
            dev.setSoTimeout(5000);
            ProbeScheduler.getInstance().applyConfig(full, 14);
            ProbeScheduler.getInstance().applyConfig(shortOne, 13);
            Discovery.getInstance().setExtraData(null, 0);
            Discovery.getInstance().startConfig("net", "password", 10000);
            // each send loop has its own socket: the first packet of each carries its start length
            Map<Integer, Integer> first = new HashMap<Integer, Integer>();
            while (first.size() < 2) {
                DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
                dev.receive(p);
                if (!first.containsKey(p.getPort())) first.put(p.getPort(), p.getLength());
            }
            // Start lengths of 40 and 50 show that the full config was kept and the 13-byte one
            // was ignored.
            assertTrue(first.toString(), first.containsValue(40) && first.containsValue(50));
        } finally {
            Discovery.getInstance().stop();
            // Restores the default config on the shared scheduler for later tests.
            ProbeScheduler.getInstance().applyConfig(defaults, 14);
            dev.close();
        }
    }
}

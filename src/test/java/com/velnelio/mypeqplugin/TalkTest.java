/*
 * Drives the plugin's talk feature end to end under Robolectric, with a loopback ServerSocket
 * playing the camera. Setup makes the shadow microphone return a constant sample of 1000 at a
 * real-time pace and registers a shadow AAC encoder that copies its input to its output and counts
 * calls. It then builds the wrapper activity and takes the plugin object its WebView exposes to
 * JavaScript. Because the encoder passes the PCM through unchanged, each ADTS packet's payload can
 * be checked as little-endian shorts of 1000. The last test calls the private writeAdtsHeader by
 * reflection and unpacks the seven header bytes bit by bit.
 */
package com.velnelio.mypeqplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelnono.safebyswann.PageShadow;
import com.pelnono.safebyswann.wrapper;

import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

/** Talk: the microphone and the AAC encoder are Robolectric's; the camera is a TCP peer here. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class TalkTest {
    /**
     * Counts encoder calls; the unsupported-rate test polls it to prove that audio was captured
     * and encoded even though nothing reaches the socket.
     */
    final AtomicInteger encoded = new AtomicInteger();
    wrapper activity;
    WebView webView;
    velnelioPlugin plugin;

    @Before
    public void start() {
        // The microphone gives a steady level of 1000 in real time; the encoder's frame is its (native order) input.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (short) 1000);
                try {
                    // Paces reads at 44100 samples per second: 4410 shorts sleep 100 ms. The
                    // integer division makes any size below 45 sleep 0 ms.
                    Thread.sleep(size * 1000L / 44100);
                    return size;
                } catch (InterruptedException e) {
                    // An interrupt during the sleep makes this read report an error instead of a
                    // sample count.
                    return AudioRecord.ERROR_INVALID_OPERATION;
                }
            }
        });
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> {
            // The output is the input bytes unchanged, so the socket carries the recorder's raw
            // samples.
            out.put(in);
            encoded.incrementAndGet();
        }));
        activity = Robolectric.buildActivity(wrapper.class).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(0x00100000)).getChildAt(0);
        // This is the object the page reaches as "velnelioPlugin", so the tests call its methods
        // directly.
        plugin = (velnelioPlugin) shadowOf(webView).getJavascriptInterface("velnelioPlugin");
    }

    private Socket openSession(ServerSocket camera, int id) throws Exception {
        plugin.openSession(id, "127.0.0.1", camera.getLocalPort(), false, true, false);
        // Blocks until the plugin connects to the camera's port.
        Socket s = camera.accept();
        // Bounds every later blocking read to 10 s, so a missing packet fails the test with
        // SocketTimeoutException instead of hanging it.
        s.setSoTimeout(10000);
        PageShadow.await(webView, "PLUGIN._nativeCallbacks[" + id + "](true, {\"type\": 10})");
        return s;
    }

    @Test
    public void recordedAudioReachesTheCameraAsAdtsPackets() throws Exception {
        // Port 0 picks a free port; the backlog of 1 suffices because openSession accepts each
        // connection before it returns.
        try (ServerSocket camera = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()); Socket s = openSession(camera, 5)) {
            assertTrue(plugin.startTalk(5, 16000, true));
            DataInputStream in = new DataInputStream(s.getInputStream());
            for (int packet = 0; packet < 3; packet++) {
                byte[] header = new byte[7];
                in.readFully(header);
                // Twelve sync bits of 1, ID 1 (MPEG-2), layer 00 and protection_absent 1 give 1111
                // 1111 1111 1001, which is 0xFFF9.
                assertEquals(0xFFF9, ((header[0] & 0xFF) << 8) | (header[1] & 0xFF));
                // The sampling-frequency index is bits 2 to 5 of the third byte, and ADTS index 8
                // means 16000 Hz, the rate passed to startTalk.
                assertEquals(8, (header[2] >> 2) & 0xF);
                // The 13-bit frame length spans three bytes: the low 2 bits of byte 3, all of byte
                // 4 and the top 3 of byte 5. For example 0x01, 0x00, 0x20 give 2048 + 0 + 1 =
                // 2049, which leaves 2042 payload bytes, or 1021 samples.
                int length = ((header[3] & 3) << 11) | ((header[4] & 0xFF) << 3) | ((header[5] & 0xFF) >> 5);
                // The length includes the 7-byte header, so anything above 7 means a non-empty
                // payload.
                assertTrue(length > 7);
                ByteBuffer payload = ByteBuffer.allocate(length - 7).order(ByteOrder.LITTLE_ENDIAN);
                in.readFully(payload.array());
                while (payload.hasRemaining()) assertEquals(1000, payload.getShort());
            }
            plugin.stopTalk(5);
            // Stopping waits for the capture thread, which would otherwise go on with a released recorder and codec.
            for (Thread t : Thread.getAllStackTraces().keySet()) assertFalse(t.getName().equals("AudioRecorderThread"));
        }
    }

    @Test
    public void anUnsupportedRateWithAdtsSendsNothing() throws Exception {
        try (ServerSocket camera = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()); Socket s = openSession(camera, 5)) {
            // 40000 Hz has no ADTS frequency index, yet startTalk still reports success.
            assertTrue(plugin.startTalk(5, 40000, true));
            for (long end = System.currentTimeMillis() + 10000; encoded.get() < 3 && System.currentTimeMillis() < end; ) Thread.sleep(10);
            assertTrue(encoded.get() >= 3);
            plugin.stopTalk(5);
            // Three bytes of marker after stopping: if any audio had been written, the first three
            // bytes read would differ from "END".
            plugin.sendToSession(5, "END");
            byte[] got = new byte[3];
            new DataInputStream(s.getInputStream()).readFully(got);
            assertEquals("END", new String(got));
        }
    }

    /** The resampler serves one capture at a time, so starting a second talk stops the first. */
    @Test
    public void aSecondTalkStopsTheFirst() throws Exception {
        // Sessions open in turn on the same ServerSocket, so first is always the earlier accepted
        // connection.
        try (ServerSocket camera = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()); Socket first = openSession(camera, 5); Socket second = openSession(camera, 6)) {
            assertTrue(plugin.startTalk(5, 16000, true));
            // Waits, for up to the 10 s timeout, for the first audio byte, which proves the first
            // talk is running.
            first.getInputStream().read();
            assertTrue(plugin.startTalk(6, 16000, true));
            second.getInputStream().read();
            // The loop drains audio already in flight; only 500 ms of silence raises the expected
            // timeout, and bytes still arriving after 5 s fail the test.
            first.setSoTimeout(500);
            try {
                for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) first.getInputStream().read(new byte[4096]);
                fail("the first session still gets audio");
            } catch (SocketTimeoutException quiet) {
            }
            plugin.stopTalk(6);
        }
    }

    /** ADTS fields: sync, MPEG-2, no CRC, LC, rate index, mono, 13-bit length with header, fullness 0x7FF, one block. */
    @Test
    public void adtsHeaderFields() throws Exception {
        // The AacEncoder is an inner class, so it needs an AudioCapture instance, here one created
        // at 48000 Hz.
        AudioCapture.AacEncoder encoder = new AudioCapture(activity, 48000, true).new AacEncoder();
        Method write = AudioCapture.AacEncoder.class.getDeclaredMethod("writeAdtsHeader", byte[].class);
        write.setAccessible(true);
        // The expected length field of 6000 is this array's length, which shows that the header
        // takes the frame length from the buffer it is given, header included.
        byte[] packet = new byte[6000];
        write.invoke(encoder, (Object) packet);
        long bits = 0;
        // Packs the seven header bytes big-endian into the low 56 bits of a long, so the sync word
        // sits at shift 56 - 12 = 44.
        for (int i = 0; i < 7; i++) bits = (bits << 8) | (packet[i] & 0xFF);
        // Each shift is a field's offset from the low end. The private bit (33) and the four bits
        // from 26 to 29 are not extracted, so their values go unchecked.
        int[] shifts = {44, 43, 41, 40, 38, 34, 30, 13, 2, 0}, widths = {12, 1, 2, 1, 2, 4, 3, 13, 11, 2};
        long[] fields = new long[10];
        // (1 << width) - 1 masks the field: a width of 13 gives 0x1FFF, and a width of 11 gives
        // 0x7FF.
        for (int i = 0; i < 10; i++) fields[i] = (bits >>> shifts[i]) & ((1 << widths[i]) - 1);
        // Rate index 3 is 48000 Hz, and profile 1 is AAC LC, because ADTS stores the object type
        // minus one.
        assertEquals(Arrays.toString(new long[] {0xFFF, 1, 0, 1, 1, 3, 1, 6000, 0x7FF, 0}), Arrays.toString(fields));
    }
}

/*
 * Plays a camera as a loopback TCP server and checks how CameraComms cuts the incoming byte stream
 * into messages for the page. Each test starts velnelioPlugin with page::add as its page callback,
 * opens a DeviceSession to the server's port and accepts its connection. send writes pieces 200 ms
 * apart so they tend to arrive as separate reads, and messages pulls the msg payloads out of the
 * collected scripts.
 */
package com.velnelio.mypeqplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CameraComms' rules for splitting what the camera sends; the camera is a TCP peer here. */
@RunWith(RobolectricTestRunner.class)
public class CameraCommsTest {
    /**
     * The session's threads write this list while messages reads it, hence a copy-on-write list.
     */
    private final List<String> page = new CopyOnWriteArrayList<String>();

    /** The messages (type 2) the page got, once it has count of them or ten seconds passed. */
    private List<String> messages(int count) throws InterruptedException {
        List<String> msgs = new ArrayList<String>();
        // Rebuilds the list from scratch every 10 ms until count are found or 10 s pass, then
        // returns what it has, so a failing assertion shows the short list.
        for (long end = System.currentTimeMillis() + 10000; msgs.size() < count && System.currentTimeMillis() < end; Thread.sleep(10)) {
            msgs.clear();
            for (String s : page) {
                int i = s.indexOf("\"msg\": ");
                // Takes the text after the seven-character marker "msg": up to the last }).
                if (i > 0) msgs.add(s.substring(i + 7, s.lastIndexOf("})")));
            }
        }
        return msgs;
    }

    private DeviceSession session(ServerSocket camera, boolean json, boolean reuse, boolean framed) {
        // The plugin is initialised first so that the session's messages have a page to reach.
        new velnelioPlugin().Init(RuntimeEnvironment.getApplication(), page::add);
        return new DeviceSession(3, "127.0.0.1", camera.getLocalPort(), json, reuse, framed);
    }

    private Socket open(ServerSocket camera, boolean json, boolean reuse, boolean framed) throws Exception {
        session(camera, json, reuse, framed);
        return camera.accept();
    }

    private static String read(Socket s) throws Exception {
        byte[] got = new byte[64];
        // A single read of at most 64 bytes; null means the session closed its end.
        int n = s.getInputStream().read(got);
        return n < 0 ? null : new String(got, 0, n);
    }

    private static void send(Socket s, String... pieces) throws Exception {
        OutputStream out = s.getOutputStream();
        for (String piece : pieces) {
            out.write(piece.getBytes());
            out.flush();
            Thread.sleep(200);
        }
    }

    @Test
    public void framesDropJunkBeforeAHeaderAndWaitForTheirWholeLength() throws Exception {
        try (ServerSocket camera = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket s = open(camera, true, true, true)) {
            // The junk xx before the first ## is dropped. ##000002ok is a six-digit length header
            // carrying ok, and hel and lo world join into the 11 characters hello world. The cut
            // frame declares 10 but is followed by a new header, and it never reaches the page.
            send(s, "xx##000002ok", "##000011hel", "lo world", "##000010cut", "##000001a##000001b");
            assertEquals(List.of("\"ok\"", "\"hello world\"", "\"a\"", "\"b\""), messages(4));
        }
    }

    @Test
    public void jsonMessagesSplitAtEachStartAndJunkIsDropped() throws Exception {
        try (ServerSocket camera = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket s = open(camera, true, true, false)) {
            // Each { starts a new message, so two objects in one read become two; the page gets
            // each one as a JSON string with its quotes escaped.
            send(s, "junk", "{\"res\":\"1\"}{\"res\":\"2\"}", "{\"ioctrl\":\"3\"}{\"res\":\"4\"}");
            assertEquals(List.of("\"{\\\"res\\\":\\\"1\\\"}\"", "\"{\\\"res\\\":\\\"2\\\"}\"",
                    "\"{\\\"ioctrl\\\":\\\"3\\\"}\"", "\"{\\\"res\\\":\\\"4\\\"}\""), messages(4));
        }
    }

    @Test
    public void withoutReuseAMessageWaitsForItsOwnConnectionWhichClosesAfterTheReply() throws Exception {
        try (ServerSocket camera = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CameraComms comms = session(camera, true, false, false).comms;
            // Without reuse, send succeeds before any connection exists. The connection opens for
            // this message only, and the session closes it once the reply arrives, which read sees
            // as end of stream.
            assertTrue(comms.send("{\"get\":1}"));
            try (Socket s = camera.accept()) {
                assertEquals("{\"get\":1}", read(s));
                send(s, "{\"res\":\"1\"}");
                assertEquals(null, read(s));
            }
            assertEquals(List.of("\"{\\\"res\\\":\\\"1\\\"}\""), messages(1));
        }
    }
}

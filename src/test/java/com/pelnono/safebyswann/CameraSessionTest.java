/*
 * Checks that velnelioPlugin connects to a TCP port, reports the connection to the page, passes
 * page text to the socket and hands bytes from the socket back as type 2 messages. The booleans of
 * openSession choose how traffic is split: into JSON objects, into length-framed payloads, or as
 * raw text. A refused connection is reported as type 99.
 */
package com.pelnono.safebyswann;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.velnelio.mypeqplugin.velnelioPlugin;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The page opens camera sessions through velnelioPlugin; the camera is a TCP peer here. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class CameraSessionTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity, page and
     * plugin.
     */
    private wrapper activity = Robolectric.buildActivity(wrapper.class).setup().get();
    private WebView page = activity.chromeClient.webView;
    private velnelioPlugin plugin = (velnelioPlugin) activity.plugins.get("velnelioPlugin");

    /**
     * Builds the page script for a type 2 message on session id; msg must already be a JSON string
     * literal.
     */
    private String reply(int id, String msg) {
        return "PLUGIN._nativeCallbacks[" + id + "](true, {\"type\": 2, \"msg\": " + msg + "})";
    }

    @Test
    public void jsonMessagesFromTheCameraReachThePageSplitAndPageMessagesReachTheCamera() throws Exception {
        try (ServerSocket camera = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            plugin.openSession(7, "127.0.0.1", camera.getLocalPort(), true, true, false);
            try (Socket s = camera.accept()) {
                // Type 10 reaches the page once the camera has accepted the connection.
                PageShadow.await(page, "PLUGIN._nativeCallbacks[7](true, {\"type\": 10})");
                assertTrue(plugin.sendToSession(7, "{\"get\":1}"));
                byte[] got = new byte[9];
                InputStream in = s.getInputStream();
                // A single read may return fewer bytes than asked for, so reading loops until all
                // nine arrive.
                for (int n = 0; n < 9; ) n += in.read(got, n, 9 - n);
                assertEquals("{\"get\":1}", new String(got));

                OutputStream out = s.getOutputStream();
                // Two objects end in CRLF and the third breaks off mid-object; the pause makes its
                // rest arrive in a later read, which the session must join before passing the
                // object on.
                out.write("{\"res\":\"a\"}\r\n{\"ioctrl\":\"b\"}\r\n{ \"ioctrl\" : \"c\",".getBytes());
                out.flush();
                Thread.sleep(200);
                out.write("\"v\":[1]}".getBytes());
                out.flush();
                // The joined object reaches the page rewritten without the spaces the camera sent,
                // as a JSON string inside msg.
                PageShadow.await(page, reply(7, "\"{\\\"ioctrl\\\":\\\"c\\\",\\\"v\\\":[1]}\""));
                PageShadow.await(page, reply(7, "\"{\\\"res\\\":\\\"a\\\"}\""));
                PageShadow.await(page, reply(7, "\"{\\\"ioctrl\\\":\\\"b\\\"}\""));
            }
        }
    }

    @Test
    public void framedAndRawSessions() throws Exception {
        try (ServerSocket camera = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            plugin.openSession(8, "127.0.0.1", camera.getLocalPort(), true, true, true);
            try (Socket s = camera.accept()) {
                PageShadow.await(page, "PLUGIN._nativeCallbacks[8](true, {\"type\": 10})");
                assertTrue(plugin.sendToSession(8, "hello"));
                byte[] got = new byte[13];
                for (int n = 0; n < 13; ) n += s.getInputStream().read(got, n, 13 - n);
                // Framing is ## plus a six-digit length plus the payload: the 5 bytes of hello
                // give ##000005hello, 13 bytes in all.
                assertEquals("##000005hello", new String(got));
                s.getOutputStream().write("##000005hello".getBytes());
                PageShadow.await(page, reply(8, "\"hello\""));
            }
            plugin.openSession(9, "127.0.0.1", camera.getLocalPort(), false, true, false);
            try (Socket s = camera.accept()) {
                PageShadow.await(page, "PLUGIN._nativeCallbacks[9](true, {\"type\": 10})");
                s.getOutputStream().write("OK battery=80".getBytes());
                PageShadow.await(page, reply(9, "\"OK battery=80\""));
            }
        }
    }

    @Test
    public void aClosedPortIsReportedAsType99() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        // The port was closed before connecting, so the connection is refused and the page hears
        // type 99.
        plugin.openSession(5, "127.0.0.1", closed.getLocalPort(), true, true, false);
        PageShadow.await(page, "PLUGIN._nativeCallbacks[5](true, {\"type\": 99})");
    }
}

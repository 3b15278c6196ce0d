/*
 * Drives ApptentivePlugin from a wrapper activity and checks two things: the messages logged under
 * the Apptentive tag and the callback scripts the page runs. Callbacks take an error flag first,
 * false on success and true on failure, then an optional string result. Events raised through the
 * Apptentive class itself, received messages and finished surveys, reach the page through
 * listeners registered by callback id.
 */
package com.pelnono.safebyswann;

import static org.junit.Assert.assertEquals;

import android.webkit.WebView;

import com.apptentive.android.sdk.Apptentive;
import com.apptentive.velnelio.ApptentivePlugin;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class ApptentivePluginTest {
    /**
     * Gathers every Apptentive-tagged message logged so far in this test, in order.
     */
    private static List<String> log() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Apptentive")) messages.add(item.msg);
        return messages;
    }

    @Test
    public void registersEngagesAndShowsMessageCenter() throws Exception {
        wrapper activity = Robolectric.buildActivity(wrapper.class).setup().get();
        WebView webView = activity.chromeClient.webView;
        ApptentivePlugin apptentive = (ApptentivePlugin) activity.plugins.get("ApptentivePlugin");
        apptentive.deviceReady(1, "key-1", "signature");
        PageShadow.await(webView, "PLUGIN._nativeCallbacks[ 1 ]( false  )");
        // Registration is followed by the activity's created, started and resumed lines, so the
        // later checks skip these four.
        assertEquals(List.of("Registered with key key-1", "Activity created: wrapper", "Activity started: wrapper",
                "Activity resumed: wrapper"), log());

        // Malformed JSON still engages the event, which is logged without any data.
        apptentive.engage(2, "opened", "{bad");
        apptentive.engage(3, "bought", "{\"items\":[1,{\"a\":null}]}");
        apptentive.addCustomDeviceData(4, "s", "v");
        apptentive.addCustomDeviceData(5, "n", 3);
        apptentive.addCustomDeviceData(6, "b", true);
        // A null value adds no key and no log line: seven lines in all leave three for custom
        // data, the last of them holding s, n and b.
        apptentive.addCustomDeviceData(7, "x", null);
        apptentive.showMessageCenter(8, null);
        apptentive.showMessageCenter(9, "{\"from\":\"settings\"}");
        PageShadow.await(webView, "PLUGIN._nativeCallbacks[ 9 ]( false  )");
        List<String> log = log().subList(4, log().size());
        assertEquals("Engaged opened", log.get(0));
        assertEquals("Engaged bought with {items=[1, {a=null}]}", log.get(1));
        // The fifth remaining line holds the device data as a JSON object after its prefix, so the
        // values keep their types.
        JSONObject data = new JSONObject(log.get(4).substring("Custom device data: ".length()));
        assertEquals("v", data.get("s"));
        assertEquals(3, data.get("n"));
        assertEquals(true, data.get("b"));
        assertEquals(3, data.length());
        assertEquals(List.of("Message Center shown", "Message Center shown with {from=settings}"), log.subList(5, 7));
        assertEquals(7, log.size());
    }

    @Test
    public void keepsThePersonAndRefusesASecondLogin() throws Exception {
        wrapper activity = Robolectric.buildActivity(wrapper.class).setup().get();
        WebView webView = activity.chromeClient.webView;
        ApptentivePlugin apptentive = (ApptentivePlugin) activity.plugins.get("ApptentivePlugin");
        apptentive.setPersonEmail(1, "ann@example.com");
        // getPersonEmail returns the address directly and also answers the page with it.
        assertEquals("ann@example.com", apptentive.getPersonEmail(2));
        PageShadow.await(webView, "PLUGIN._nativeCallbacks[ 2 ]( false , \"ann@example.com\" )");

        apptentive.login(3, "token-a");
        PageShadow.await(webView, "PLUGIN._nativeCallbacks[ 3 ]( false  )");
        apptentive.login(4, "token-b");
        // A second login while logged in answers with the error flag and a reason.
        PageShadow.await(webView, "PLUGIN._nativeCallbacks[ 4 ]( true , \"Already logged in\" )");
        apptentive.logout(5);
    }

    @Test
    public void thePageHearsOfMessagesAndSurveys() throws Exception {
        wrapper activity = Robolectric.buildActivity(wrapper.class).setup().get();
        WebView webView = activity.chromeClient.webView;
        ApptentivePlugin apptentive = (ApptentivePlugin) activity.plugins.get("ApptentivePlugin");
        apptentive.addUnreadMessagesListener(1);
        apptentive.setOnSurveyFinishedListener(2);
        Apptentive.receiveMessage();
        Apptentive.receiveMessage();
        // Two received messages give an unread count of 2, sent as a string; showing Message
        // Center brings it back to 0.
        PageShadow.await(webView, "PLUGIN._nativeCallbacks[ 1 ]( false , \"2\" )");
        assertEquals(2, apptentive.getUnreadMessageCount(3));
        apptentive.showMessageCenter(4, null);
        PageShadow.await(webView, "PLUGIN._nativeCallbacks[ 1 ]( false , \"0\" )");
        Apptentive.finishSurvey(true);
        // A finished survey reports "1" to the survey listener's callback.
        PageShadow.await(webView, "PLUGIN._nativeCallbacks[ 2 ]( false , \"1\" )");
    }

    @Test
    public void sendsTheAttachmentFilesContent() throws Exception {
        wrapper activity = Robolectric.buildActivity(wrapper.class).setup().get();
        ApptentivePlugin apptentive = (ApptentivePlugin) activity.plugins.get("ApptentivePlugin");
        File file = File.createTempFile("note", ".txt");
        Files.write(file.toPath(), "hello".getBytes());
        apptentive.sendAttachmentFile(1, file.getPath(), "text/plain");
        // The missing file answers the error flag and logs nothing, so the log holds one line, for
        // the 5 bytes of "hello".
        apptentive.sendAttachmentFile(2, file.getPath() + ".gone", "text/plain");
        PageShadow.await(activity.chromeClient.webView, "PLUGIN._nativeCallbacks[ 2 ]( true  )");
        assertEquals(List.of("Attachment sent: 5 bytes of text/plain"), log());
        file.delete();
    }
}

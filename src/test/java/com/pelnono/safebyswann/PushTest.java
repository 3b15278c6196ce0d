/*
 * Drives the app's push handling end to end. Messages go straight into the FCM and GCM listener
 * services, and the posted notifications are read back from the shadow NotificationManager. The
 * intents saved in those notifications are then used to start or reach the wrapper activity, and
 * PageShadow checks what the page was given. A local HTTP server, started before each test, serves
 * a small PNG at /snap.png so that messages with images fetch something real, while any other path
 * has no handler. Checks on notifications and scripts poll with the main looper idled, because
 * posting and page calls happen after the message is handled.
 */
package com.pelnono.safebyswann;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;


import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class PushTest {
    private HttpServer server;
    private String base;
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        // A 16×16 RGB image is encoded as PNG once, and the handler always answers with these
        // bytes, using their length as the content length.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", png);
        final byte[] image = png.toByteArray();
        // Port 0 makes the system pick a free port, and base is built from the port actually
        // bound, so image URLs always match the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/snap.png", exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(image); }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        // stop(0) shuts the server down at once, without waiting for open exchanges, so each test
        // gets a fresh server on a new port.
        server.stop(0);
    }

    /**
     * keyValues alternates key and value: an odd count throws on the last key, and a repeated key
     * keeps its later value. Each message goes to a freshly created service instance.
     */
    private void fcm(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        Robolectric.buildService(FCMNotificationsListenerService.class).create().get()
                .onMessageReceived(new RemoteMessage("sender", data));
    }

    private Notification awaitNotification() throws InterruptedException {
        return awaitNotification(null);
    }

    /** The first notification posted, or with text the one that shows it. */
    private Notification awaitNotification(String text) throws InterruptedException {
        // Waits up to ten seconds, idling the main looper every 10 ms. With a null text it returns
        // the first posted notification; otherwise it returns the one whose EXTRA_TEXT equals
        // text, or throws AssertionError.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (text == null || text.equals(n.extras.getString(Notification.EXTRA_TEXT))) return n;
            }
        }
        throw new AssertionError("no notification posted");
    }

    private static Intent savedIntent(PendingIntent pending) {
        // The saved intent is the one the PendingIntent was built from, so tests can inspect its
        // extras or replay it into an activity.
        return shadowOf(pending).getSavedIntent();
    }

    /**
     * Robolectric loads no page, so onPageFinished is called by hand. The tests rely on this to
     * release data the activity was holding for the page.
     */
    private static WebView loadPage(wrapper activity) {
        WebView webView = activity.chromeClient.webView;
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/www/index.html");
        return webView;
    }

    @Test
    public void fcmEventPayloadPostsMotionEvent() throws Exception {
        // With a custom JSON payload, event_type "m" gives the title "Motion Event" and "message"
        // gives the text. The tap intent's data JSON maps device_id cam7 to deviceId and carries
        // action "motion", and there are no action buttons.
        fcm("custom", "{\"event_type\":\"m\",\"device_id\":\"cam7\",\"event_id\":\"e1\"}", "message", "Front door");
        Notification n = awaitNotification();
        assertEquals("Motion Event", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Front door", n.extras.getString(Notification.EXTRA_TEXT));
        assertNull(n.actions);
        JSONObject link = new JSONObject(savedIntent(n.contentIntent).getStringExtra("data"));
        assertEquals("motion", link.getString("action"));
        assertEquals("cam7", link.getString("deviceId"));
    }

    @Test
    public void fcmChimeNotificationHasImageAndDoorbellActions() throws Exception {
        // A flat payload with eventType chime: the image is fetched from the local server into the
        // large icon, and the Answer and Ignore actions carry activityId a9 in their data.
        fcm("title", "Doorbell", "body", "Someone is at the door", "imageUrl", base + "/snap.png",
                "activityId", "a9", "deviceId", "cam7", "eventType", "chime");
        Notification n = awaitNotification();
        assertEquals("Doorbell", n.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(n.getLargeIcon());
        assertEquals(2, n.actions.length);
        assertEquals("Answer", n.actions[0].title.toString());
        assertEquals("Ignore", n.actions[1].title.toString());
        Intent answer = savedIntent(n.actions[0].actionIntent);
        assertEquals(FCMNotificationsListenerService.ACTION_ANSWER_DOORBELL, answer.getAction());
        assertEquals("a9", new JSONObject(answer.getStringExtra("data")).getString("activityId"));
        assertEquals(FCMNotificationsListenerService.ACTION_IGNORE_DOORBELL, savedIntent(n.actions[1].actionIntent).getAction());

        // Answer tapped while the app runs with its page loaded: the page is told at once and the notification goes.
        ActivityController<wrapper> controller = Robolectric.buildActivity(wrapper.class).setup();
        WebView webView = loadPage(controller.get());
        // newIntent delivers the Answer intent to the already running activity, as a tap on the
        // action would.
        controller.newIntent(answer);
        String script = PageShadow.await(webView, "tmts.notificationData(");
        // The second argument of the page call names the action; here it is ANSWER_DOORBELL, and
        // the first argument carries the a9 data.
        assertTrue(script, script.endsWith(",\"ANSWER_DOORBELL\");"));
        assertTrue(script, script.contains("a9"));
        assertEquals(0, nm.getActiveNotifications().length);
    }

    @Test
    public void fcmPayloadWithoutTitleOrBodyPostsNothing() throws Exception {
        // The first message has no body and the second has no title; neither may post, and a
        // single looper idle lets any pending post show up.
        fcm("title", "Doorbell", "imageUrl", base + "/snap.png");
        fcm("body", "Someone is at the door");
        // an unknown event type falls through to the notification form, which has no title either
        fcm("custom", "{\"event_type\":\"x\",\"device_id\":\"cam7\",\"event_id\":\"e1\"}", "message", "Front door");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void openingFromNotificationHandsDataToPageAndCancelsIt() throws Exception {
        // event_type "a" on device cam3; the page call checked below mentions audio.
        fcm("custom", "{\"event_type\":\"a\",\"device_id\":\"cam3\",\"event_id\":\"e2\"}", "message", "Noise");
        Notification n = awaitNotification();
        Intent tap = savedIntent(n.contentIntent);
        // Building the activity with the tap intent and running setup is how a launch from the
        // notification looks; by the time setup returns, the notification is already cancelled.
        wrapper activity = Robolectric.buildActivity(wrapper.class, tap).setup().get();
        assertEquals(0, nm.getActiveNotifications().length);
        WebView webView = activity.chromeClient.webView;
        // Before the page reports loaded, no notificationData call has been made: the data waits
        // for onPageFinished.
        for (String script : PageShadow.scripts(webView)) assertFalse(script.contains("notificationData"));
        loadPage(activity);
        String script = PageShadow.await(webView, "tmts.notificationData(");
        // The data extra reaches the page as a quoted JSON string. The second argument is empty
        // because no action button was pressed.
        assertTrue(script, script.contains(JSONObject.quote(tap.getStringExtra("data"))));
        assertTrue(script, script.contains("audio") && script.endsWith(",\"\");"));
    }

    @Test
    public void gcmMessagesPostNotificationsThatEachOpenTheirOwnActivity() throws Exception {
        // One Bundle is reused and changed between the two calls, so the second message differs
        // only in body and activityId. /missing.png has no handler, so the image fetch fails.
        Bundle data = new Bundle();
        data.putString("title", "Camera offline");
        data.putString("body", "Garage camera lost its connection");
        data.putString("activityId", "77");
        data.putString("imageUrl", base + "/missing.png");
        GCMNotificationsListenerService service = Robolectric.buildService(GCMNotificationsListenerService.class).create().get();
        service.onMessageReceived("sender", data);
        data.putString("body", "Porch camera lost its connection");
        data.putString("activityId", "78");
        service.onMessageReceived("sender", data);
        // Waiting by text picks out the second of the two notifications, and its tap intent must
        // carry 78, not the first message's 77.
        Notification n = awaitNotification("Porch camera lost its connection");
        assertEquals("Camera offline", n.extras.getString(Notification.EXTRA_TITLE));
        assertNull(n.getLargeIcon());   // the image failed: posted without it
        Intent tap = savedIntent(n.contentIntent);
        // For GCM the data extra is "activity/" followed by the activityId.
        assertEquals("activity/78", tap.getStringExtra("data"));

        wrapper activity = Robolectric.buildActivity(wrapper.class, tap).setup().get();
        String script = PageShadow.await(loadPage(activity), "tmts.notificationData(");
        assertTrue(script, script.contains(JSONObject.quote("activity/78")));
    }

    @Test
    public void theActivityRegistersAndHandsTheTokenToThePage() throws Exception {
        // LocalBroadcastManager is one per process: drop the receivers of earlier tests' activities, never destroyed.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the static singleton makes the next getInstance build a new
        // LocalBroadcastManager with no receivers.
        instance.set(null, null);
        wrapper activity = Robolectric.buildActivity(wrapper.class).setup().get();
        // Creating the activity starts GCMRegistrationService, and handleIntent then runs that
        // service's work on the test thread.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(GCMRegistrationService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GCMRegistrationService.class, started).create().handleIntent();
        String script = PageShadow.await(activity.chromeClient.webView, "tmts.gcmToken(\"");
        // The token handed to the page must not be the empty string.
        assertFalse(script, script.contains("gcmToken(\"\")"));
    }

    @Test
    public void tokenRefreshStartsRegistration() {
        // A token refresh must start GCMRegistrationService again, as seen on the application's
        // started-service queue.
        Robolectric.buildService(GCMTokenRefreshListenerService.class).create().get().onTokenRefresh();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMRegistrationService.class.getName(), started.getComponent().getClassName());
    }
}

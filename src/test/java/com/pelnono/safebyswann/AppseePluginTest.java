/*
 * Drives AppseePlugin from a wrapper activity and checks its effects through the log lines under
 * the Appsee tag and the callback scripts the page receives. Each test turns on debug before start
 * and then reads the log lines that follow.
 */
package com.pelnono.safebyswann;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.webkit.WebView;

import com.appsee.velnelio.AppseePlugin;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class AppseePluginTest {
    /**
     * True when any Appsee log message so far contains part; the logs accumulate, so it cannot
     * tell one call's line from another's.
     */
    private static boolean logged(String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Appsee")) {
            if (item.msg.contains(part)) return true;
        }
        return false;
    }

    @Test
    public void recordsTheSessionAndAnswersThePage() throws Exception {
        wrapper activity = Robolectric.buildActivity(wrapper.class).setup().get();
        WebView webView = activity.chromeClient.webView;
        AppseePlugin appsee = (AppseePlugin) activity.plugins.get("AppseePlugin");
        appsee.setDebug(1, true);
        appsee.start(2, "key");
        appsee.addEventWithProperties(3, "bought", "{\"price\":3,\"tags\":[\"a\"]}");
        // Event properties are logged as a map, so the JSON price 3 shows as price=3 while the
        // array keeps its JSON form.
        assertTrue(logged("event bought {") && logged("price=3") && logged("tags=[\"a\"]"));

        appsee.set3rdPartyID(4, "Mix\"panel", "user-1", false);
        // The quote inside the id must come back escaped within the JSON the page runs.
        PageShadow.await(webView, "PLATFORM_PLUGIN._nativeCallbacks[4](true, {\"id\": \"Mix\\\"panel\"});");

        appsee.setOptOutStatus(5, true);
        appsee.getOptOutStatus(6);
        // The opt-out state reaches the page as the string "true", not as a JSON boolean.
        PageShadow.await(webView, "PLATFORM_PLUGIN._nativeCallbacks[6](true, {\"isOptOut\": \"true\"});");
        appsee.setOptOutStatus(7, false);
    }

    @Test
    public void keepAliveHoldsTheSessionUntilItsTimeout() throws Exception {
        wrapper activity = Robolectric.buildActivity(wrapper.class).setup().get();
        AppseePlugin appsee = (AppseePlugin) activity.plugins.get("AppseePlugin");
        appsee.setDebug(1, true);
        appsee.start(2, "key");
        AppseePlugin.setAppseeSessionKeepAlive(true);
        appsee.finishSession(3, true, false);
        assertTrue(logged("Session end vetoed"));

        Handler timeout = ReflectionHelpers.getStaticField(AppseePlugin.class, "handler");
        // Nothing ends the session through 9999 ms; one more millisecond, 10000 in all, lets the
        // handler's delayed end run.
        shadowOf(timeout.getLooper()).idleFor(Duration.ofMillis(9999));
        assertFalse(logged("Session ended"));
        shadowOf(timeout.getLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(logged("Session ended"));
    }
}

/*
 * Records every script the app hands to WebView.evaluateJavascript under Robolectric, so tests can
 * see what the native side sent to the page. Because the class is registered as a shadow through
 * @Config, scripts() can pull the recording out of any WebView. await() first runs the main looper
 * and then scans the recording, so evaluations posted to the main thread have run before each
 * check.
 */
package com.pelnono.safebyswann;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Test helper: a WebView shadow that keeps, in order, every script the app evaluates in the page. */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    /**
     * A CopyOnWriteArrayList lets scripts be appended while await is iterating a snapshot, without
     * a ConcurrentModificationException.
     */
    final List<String> scripts = new CopyOnWriteArrayList<String>();

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        // The call is passed on so that ShadowWebView's own handling of the callback still runs.
        super.evaluateJavascript(script, callback);
    }

    public static List<String> scripts(WebView view) {
        return ((PageShadow) Shadow.extract(view)).scripts;
    }

    /** Runs the main looper until a script containing part reaches the page, for up to ten seconds. */
    public static String await(WebView view, String part) throws InterruptedException {
        // Polls every 10 ms, idling the main looper before each scan, and fails with the whole
        // list once ten seconds have passed.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : scripts(view)) {
                if (script.contains(part)) return script;
            }
        }
        throw new AssertionError("no script with " + part + " in " + scripts(view));
    }
}

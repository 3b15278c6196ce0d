// Stand-in for the Appsee analytics SDK: keeps the session, what it records and the settings in memory, tells the listeners, and logs to logcat when debug is on.
package com.appsee;

import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Appsee {
    private static final String TAG = "Appsee";
    private static final List<AppseeListener> listeners = new CopyOnWriteArrayList<AppseeListener>();
    private static final List<String> recorded = new ArrayList<String>();
    private static final Map<String, String> thirdPartyIds = new HashMap<String, String>();
    private static String apiKey;
    private static String sdkType = "";
    private static boolean started, paused, optOut, debug;

    private static void log(String message) {
        if (debug) Log.d(TAG, message);
    }

    /** Keeps what happens in a running, unpaused session that the user has not opted out of. */
    private static synchronized void record(String what) {
        if (!started || paused || optOut) return;
        // Only the API calls are kept, as text; the Appsee SDK also records the screen as video.
        recorded.add(what);
        log("Recorded " + what);
    }

    public static synchronized void appendSDKType(String type) {
        sdkType += type;
    }

    public static void setSkipStartValidation(boolean skip) {
        // Nothing validates the start here.
    }

    public static synchronized void start(String key) {
        if (started || optOut) return;
        apiKey = key;
        for (AppseeListener listener : listeners) listener.onAppseeSessionStarting(new AppseeSessionStartingInfo());
        started = true;
        paused = false;
        log("Session started (" + sdkType + ")");
        for (AppseeListener listener : listeners) listener.onAppseeSessionStarted(new AppseeSessionStartedInfo());
    }

    public static void stop() {
        finishSession(true, false);
    }

    public static synchronized void pause() {
        paused = true;
    }

    public static synchronized void resume() {
        paused = false;
    }

    public static void setUserId(String userId) {
        record("user id " + userId);
    }

    public static void setLocation(double latitude, double longitude, float altitude, float accuracy) {
        record("location " + latitude + "," + longitude + " alt " + altitude + " acc " + accuracy);
    }

    public static void setLocationDescription(String description) {
        record("location " + description);
    }

    public static void addEvent(String name) {
        record("event " + name);
    }

    public static void addEvent(String name, Map<String, Object> properties) {
        record("event " + name + " " + properties);
    }

    public static void startScreen(String name) {
        record("screen " + name);
        for (AppseeListener listener : listeners) listener.onAppseeScreenDetected(new AppseeScreenDetectedInfo());
    }

    public static void addScreenAction(String action) {
        record("screen action " + action);
    }

    public static synchronized String generate3rdPartyId(String partner, boolean caseInsensitive) {
        String id = UUID.randomUUID().toString();
        thirdPartyIds.put(caseInsensitive ? partner.toLowerCase() : partner, id);
        return id;
    }

    public static synchronized void set3rdPartyId(String partner, String id, boolean caseInsensitive) {
        thirdPartyIds.put(caseInsensitive ? partner.toLowerCase() : partner, id);
    }

    public static synchronized void setOptOutStatus(boolean isOptOut) {
        optOut = isOptOut;
    }

    public static synchronized boolean getOptOutStatus() {
        return optOut;
    }

    public static synchronized void setDebugToLogcat(boolean enable) {
        debug = enable;
    }

    /** The listeners may veto the end; an ended session drops what it recorded (nothing is uploaded here). */
    public static synchronized void finishSession(boolean endImmediately, boolean upload) {
        if (!started) return;
        AppseeSessionEndingInfo ending = new AppseeSessionEndingInfo();
        for (AppseeListener listener : listeners) listener.onAppseeSessionEnding(ending);
        if (!ending.shouldEndSession) {
            log("Session end vetoed");
            return;
        }
        started = false;
        log("Session ended with " + recorded.size() + " records");
        recorded.clear();
        for (AppseeListener listener : listeners) listener.onAppseeSessionEnded(new AppseeSessionEndedInfo());
    }

    public static void forceNewSession() {
        finishSession(true, true);
        start(apiKey);
    }

    public static void addAppseeListener(AppseeListener listener) {
        listeners.add(listener);
    }

    /** A recording would hide this view; nothing is recorded here. */
    public static void markViewAsSensitive(View view) {
    }
}

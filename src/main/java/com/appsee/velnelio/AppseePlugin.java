/*
 * Connects JavaScript calls from a plugin host to the static Appsee API. Most methods pass their
 * arguments straight to an Appsee call and ignore the id. A few methods send a result back by
 * running a JavaScript snippet on the host that calls the callback stored under that id. Init must
 * run first: it stores the host, registers a listener that blocks session ending while the
 * keep-alive flag is set, and starts the thread that runs delayed tasks. All of this state is
 * static, so every instance shares it.
 */
package com.appsee.velnelio;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.webkit.JavascriptInterface;

import com.appsee.Appsee;
import com.appsee.AppseeListener;
import com.appsee.AppseeScreenDetectedInfo;
import com.appsee.AppseeSessionEndedInfo;
import com.appsee.AppseeSessionEndingInfo;
import com.appsee.AppseeSessionStartedInfo;
import com.appsee.AppseeSessionStartingInfo;
import com.dranorix.plugin.Plugin;
import com.dranorix.plugin.PluginHost;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AppseePlugin extends Activity implements com.dranorix.plugin.Plugin{
    private static final String LOG_TAG = "appsee";
    private Context mContext;
    private static PluginHost mEngine = null;
    private static AppseeListener appseeListener = null;
    private static boolean appseeSessionKeepAlive = false;
    /**
     * Delay in milliseconds before a kept-alive session is ended anyway.
     */
    private static int MAX_APPSEE_SESSION_TIMEOUT = 10000; //In milliseconds
    private static Handler handler;
    private static synchronized void setEngine(PluginHost engine) {
        mEngine = engine;
    }

    /**
     * The flag is cleared before finishSession on purpose, so the listener lets this end go
     * through; if the flag were still true, the listener would block it.
     */
    private static final Runnable appseeForceFinishSession = new Runnable() {
        @Override
        public void run() {
            setAppseeSessionKeepAlive(false);
            Appsee.finishSession(true, true);
        }
    };

    @Override
    @JavascriptInterface
    public void Init(Context context, PluginHost engine) {
        this.mContext = context;
        setEngine(engine);
        appseeListener = new AppseeListener() {
            @Override
            public void onAppseeSessionEnding(AppseeSessionEndingInfo value) {
                // While keep-alive is set, Appsee is told not to end the session it is about to
                // end.
                value.setShouldEndSession(! appseeSessionKeepAlive);
            }

            @Override
            public void onAppseeSessionStarting(AppseeSessionStartingInfo value) {
            }

            @Override
            public void onAppseeSessionStarted(AppseeSessionStartedInfo value) {
            }

            @Override
            public void onAppseeSessionEnded(AppseeSessionEndedInfo value) {
            }

            @Override
            public void onAppseeScreenDetected(AppseeScreenDetectedInfo value) {
            }
        };
        Appsee.addAppseeListener(appseeListener);

        // The looper of this thread runs the delayed forced finish. setAppseeSessionKeepAlive
        // reads handler, so it needs Init to have run first.
        HandlerThread appseeTimeoutThread = new HandlerThread("AppseeDelayedSessionClosingThread");
        appseeTimeoutThread.start();
        handler = new Handler(appseeTimeoutThread.getLooper());
    }

    @JavascriptInterface
    public static synchronized void QueueJavascript(final String cmd) {
        // With no host stored yet, the command is dropped and nothing is queued.
        if (null != mEngine) {
            mEngine.runJavascript(cmd);
        }
    }

    @JavascriptInterface
    public void start(int id, String key) {
        Appsee.appendSDKType("pg");
        Appsee.setSkipStartValidation(true);
        Appsee.start(key);
    }

    @JavascriptInterface
    public void stop(int id) {
        Appsee.stop();
    }

    @JavascriptInterface
    public void pause(int id) {
        Appsee.pause();
    }

    @JavascriptInterface
    public void resume(int id) {
        Appsee.resume();
    }

    @JavascriptInterface
    public void setUserId(int id, String userId) {
        Appsee.setUserId(userId);
    }

    @JavascriptInterface
    public void setLocation(int id, double latitude, double longitude, double altitude, double accuracy) {
        // Altitude and accuracy are narrowed from double to float for the Appsee call.
        Appsee.setLocation(latitude, longitude, (float) altitude, (float) accuracy);
    }

    @JavascriptInterface
    public void setLocationDescription(int id, String description) {
        Appsee.setLocationDescription(description);
    }

    @JavascriptInterface
    public void addEvent(int id, String eventName) {
        Appsee.addEvent(eventName);
    }

    @JavascriptInterface
    public void addEventWithProperties(int id, String eventName, String eventProperties) {
        try {
            // Only top-level keys are copied, and nested objects or arrays stay JSON values. For
            // example, {"a":1,"b":"x"} gives a=1 and b="x". If the JSON is malformed, no event is
            // added and only the stack trace is printed.
            JSONObject jsonObject = new JSONObject(eventProperties);
            HashMap<String, Object> propertiesMap = new HashMap<String, Object>();
            Iterator<?> keys = jsonObject.keys();
            while( keys.hasNext() ) {
                String key = (String)keys.next();
                propertiesMap.put(key, jsonObject.get(key));
            }
            Appsee.addEvent(eventName, propertiesMap);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void startScreen(int id, String screenName) {
        Appsee.startScreen(screenName);
    }

    @JavascriptInterface
    public void generate3rdPartyID(int id, String partnerName, boolean isCaseInsensitive) {
        Appsee.generate3rdPartyId(partnerName, isCaseInsensitive);
    }

    @JavascriptInterface
    public void set3rdPartyID(int id, String partnerName, String userId, boolean isCaseInsensitive) {
        Appsee.set3rdPartyId(partnerName, userId, isCaseInsensitive);
        // The id picks the JavaScript callback, and partnerName is quoted as a JSON string. For id
        // 7 and partner p, the snippet calls _nativeCallbacks[7](true, {"id": "p"}) and logs any
        // script error.
        mEngine.runJavascript("try {PLATFORM_PLUGIN._nativeCallbacks[" + id + "](true, {\"id\": " + JSONObject.quote(partnerName) + "});} catch(e) {tmts.log(e);}");
    }

    @JavascriptInterface
    public void setOptOutStatus(int id, boolean isOptOut) {
        Appsee.setOptOutStatus(isOptOut);
    }

    @JavascriptInterface
    public void getOptOutStatus(int id) {
        boolean isOptOut = Appsee.getOptOutStatus();
        // isOptOut is sent inside quotes, so the script gets the string "true" or "false", not a
        // boolean.
        mEngine.runJavascript("try {PLATFORM_PLUGIN._nativeCallbacks[" + id + "](true, {\"isOptOut\": \"" + isOptOut + "\"});} catch(e) {tmts.log(e);}");
    }

    @JavascriptInterface
    public void setDebug(int id, boolean enable) {
        Appsee.setDebugToLogcat(enable);
    }

    @JavascriptInterface
    public void finishSession(int id, boolean endImmediately, boolean upload) {
        Appsee.finishSession(endImmediately, upload);
    }

    @JavascriptInterface
    public void forceNewSession(int id) {
        Appsee.forceNewSession();
    }

    @JavascriptInterface
    public void addScreenAction(int id, String screenName) {
        Appsee.addScreenAction(screenName);
    }

    /**
     * Setting the flag to true arms a forced finish for 10000 ms later. Setting it to false
     * cancels every pending forced finish, because removeCallbacks removes all posts of that
     * runnable.
     */
    public static void setAppseeSessionKeepAlive(boolean _appseeSessionKeepAlive) {

        appseeSessionKeepAlive = _appseeSessionKeepAlive;
        if (appseeSessionKeepAlive == true) {
            // Each true call posts another delayed run, so two calls arm two separate forced
            // finishes.
            handler.postDelayed(appseeForceFinishSession, MAX_APPSEE_SESSION_TIMEOUT);
        } else {
            handler.removeCallbacks(appseeForceFinishSession);
        }
    }

}

/*
 * Bridges a web page to native features: device sessions, a log archive, Wi-Fi smart config,
 * camera and QR fragments by slot, and microphone talk into a session. Page calls arrive through
 * the JavascriptInterface methods, and answers go back as script text passed to the static
 * PluginHost stored by Init, usually calling PLUGIN._nativeCallbacks[id](ok, value). Init must run
 * first, because it supplies the context and the host. Fragments made by getView are recorded by
 * slot name, so later camera and QR calls can find them on the UI thread.
 */
package com.velnelio.mypeqplugin;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

import com.dranorix.plugin.Plugin;
import com.dranorix.plugin.PluginHost;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The camera plugin: the page reaches it under the name "velnelioPlugin" and it answers through
 * QueueJavascript, which every class of this package uses.
 */
public class velnelioPlugin implements Plugin, Plugin.ViewProvider {
    private static final String TAG = "velnelioPlugin";

    /**
     * Static so that QueueJavascript works from any class without an instance; it is read and
     * written under the class lock.
     */
    private static PluginHost pluginHost = null;
    private Context context;

    private static synchronized void setPluginHost(PluginHost host) {
        pluginHost = host;
    }

    @Override
    public void Init(Context context, PluginHost host) {
        this.context = context;
        setPluginHost(host);
        FileLogger.init(context);
    }

    public static synchronized void QueueJavascript(String script) {
        // Before Init the host is null and the script is dropped.
        if (pluginHost != null) {
            pluginHost.runJavascript(script);
        }
    }

    /**
     * Open camera sessions by the page's callback id, which every report of the session answers.
     */
    private final Map<Integer, DeviceSession> sessions = new HashMap<Integer, DeviceSession>();

    @JavascriptInterface
    public void openSession(int callbackId, String address, int port, boolean jsonMode,
            boolean reuseSocket, boolean framed) {
        FileLogger.info(TAG, "openSession(" + callbackId + ", " + address + ":" + port + ")");
        // A second openSession with the same id replaces the map entry; the earlier session is not
        // closed here.
        sessions.put(callbackId, new DeviceSession(callbackId, address, port, jsonMode, reuseSocket, framed));
    }

    /**
     * False when the session is unknown or CameraComms could not send or queue the message.
     */
    @JavascriptInterface
    public boolean sendToSession(int callbackId, String msg) {
        DeviceSession session = sessions.get(callbackId);
        // An unknown id gives false without attempting a send.
        return session != null && session.comms.send(msg);
    }

    /**
     * Level 0 D, 1 V, 2 I, 3 W, 4 E, as FileLogger numbers them.
     */
    @JavascriptInterface
    public void log(int level, String tag, String msg) {
        FileLogger.log(level, tag, msg);
    }

    /**
     * Answers {"filename":...} (success) or {"error":...} (failure); a null zipName gives Archive.zip.
     */
    @JavascriptInterface
    public void getLogArchive(final int callbackId, final String zipName) {
        // The archive is built on its own thread, so the page's call returns at once.
        new Thread() {
            @Override
            public void run() {
                String json = FileLogger.getArchive(zipName);
                // The first argument is true only when the JSON begins with {"filename", so an
                // error answer reports false; the JSON itself is passed as the second argument.
                QueueJavascript("try {PLUGIN._nativeCallbacks[" + callbackId + "](" + json.startsWith("{\"filename\"")
                        + ", " + json + ");} catch(e) {tmts.log(e);}");
            }
        }.start();
    }

    @JavascriptInterface
    public void clearLogs() {
        FileLogger.shutdown();
    }

    private SmartConfigHandler smartConfigHandler;

    /**
     * Starts the Wi-Fi smart config routine for deviceType; results reach the page's callback
     * callbackId as (success, {"type": n}).
     */
    @JavascriptInterface
    public void startSmartConfig(int callbackId, String deviceType, String deviceName, String ssid, String password) {
        // Cancels any running routine first, so at most one runs at a time.
        cancelSmartConfig();
        smartConfigHandler = new SmartConfigHandler(context, pluginHost, deviceType, deviceName, ssid, password, callbackId);
    }

    /** Stops the running smart config routine, if any. */
    @JavascriptInterface
    public void cancelSmartConfig() {
        if (smartConfigHandler != null) {
            smartConfigHandler.cancel();
            smartConfigHandler = null;
        }
    }

    // Slots: "camera..." gives the live view, "qr..." the QR reader. The page's calls below reach
    // the fragment last given to that slot name, on the UI thread.
    private final Map<String, android.app.Fragment> slotFragments = new HashMap<String, android.app.Fragment>();

    @Override
    public android.app.Fragment getView(String slotName) {
        android.app.Fragment fragment = null;
        // Matching is by prefix, so "camera2" gives a camera fragment; other names give null and
        // are not recorded, and a repeated name replaces the earlier fragment.
        if (slotName.startsWith("camera")) fragment = new CameraFragment();
        else if (slotName.startsWith("qr")) fragment = new QRCodeReaderFragment();
        if (fragment != null) slotFragments.put(slotName, fragment);
        return fragment;
    }

    private interface CameraCall {
        void run(CameraFragment camera);
    }

    private void onCamera(final String slotName, final CameraCall call) {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                android.app.Fragment fragment = slotFragments.get(slotName);
                // The lookup runs on the UI thread; a missing slot, or a slot holding a QR
                // fragment, is ignored silently.
                if (fragment instanceof CameraFragment) call.run((CameraFragment) fragment);
            }
        });
    }

    @JavascriptInterface
    public void cameraSetPath(String slotName, final String path) {
        onCamera(slotName, new CameraCall() { public void run(CameraFragment camera) { camera.setVideoPath(path); } });
    }

    @JavascriptInterface
    public void cameraPlay(String slotName) {
        onCamera(slotName, new CameraCall() { public void run(CameraFragment camera) { camera.play(); } });
    }

    @JavascriptInterface
    public void cameraPause(String slotName) {
        onCamera(slotName, new CameraCall() { public void run(CameraFragment camera) { camera.pause(); } });
    }

    @JavascriptInterface
    public void cameraSeek(String slotName, final double fraction) {
        // The fraction is passed on unchanged; CameraFragment turns it into a position.
        onCamera(slotName, new CameraCall() { public void run(CameraFragment camera) { camera.seekToFraction(fraction); } });
    }

    @JavascriptInterface
    public void cameraMute(String slotName, final boolean muted) {
        onCamera(slotName, new CameraCall() { public void run(CameraFragment camera) { camera.setMuted(muted); } });
    }

    @JavascriptInterface
    public void cameraAutoPlay(String slotName, final boolean autoPlay) {
        onCamera(slotName, new CameraCall() { public void run(CameraFragment camera) { camera.setAutoPlay(autoPlay); } });
    }

    /** format holds one %s for the event JSON, e.g. "tmts.cameraEvent(%s);". */
    @JavascriptInterface
    public void cameraSetCallback(String slotName, final String format) {
        onCamera(slotName, new CameraCall() { public void run(CameraFragment camera) { camera.setCallbackFormat(format); } });
    }

    /** The first code read answers (true, text); closing the slot without one answers (false, ""). */
    @JavascriptInterface
    public void qrSetCallback(final String slotName, final int callbackId) {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                android.app.Fragment fragment = slotFragments.get(slotName);
                if (fragment instanceof QRCodeReaderFragment) ((QRCodeReaderFragment) fragment).setCallback(new ResultCallback() {
                    public void onResult(String result) {
                        // Success is result.length() > 0, so an empty result answers false;
                        // JSONObject.quote escapes the text into a JavaScript string literal.
                        QueueJavascript("try {PLUGIN._nativeCallbacks[" + callbackId + "](" + (result.length() > 0) + ", "
                                + JSONObject.quote(result) + ");} catch(e) {tmts.log(e);}");
                    }
                });
            }
        });
    }

    // Talk: microphone audio into a session, at the page's sample rate, with or without ADTS headers.
    // The resampler serves one capture at a time, so one talk runs at a time.
    private AudioCapture talk;
    /**
     * The callback id of the session the running talk feeds; stopTalk checks it before stopping.
     */
    private int talkId;

    /** False when the session is unknown. */
    @JavascriptInterface
    public boolean startTalk(int callbackId, int sampleRate, boolean addAdtsHeader) {
        final DeviceSession session = sessions.get(callbackId);
        if (session == null) return false;
        // Passing the current talkId stops any running talk, whichever session it feeds, before
        // the new one starts.
        stopTalk(talkId);
        AudioCapture capture = new AudioCapture(context, sampleRate, addAdtsHeader);
        capture.setListener(new AacDataListener() {
            public void onAacData(byte[] data) {
                // Each encoded chunk goes to the session's comms; the result of send is not
                // checked.
                session.comms.send(data);
            }
        });
        capture.startRecording();
        talk = capture;
        talkId = callbackId;
        return true;
    }

    @JavascriptInterface
    public void stopTalk(int callbackId) {
        // A stop that names another session's id does nothing.
        if (talk != null && talkId == callbackId) {
            talk.stopRecording();
            talk = null;
        }
    }
}

package com.velnelio.mypeqplugin;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.dranorix.plugin.Plugin;
import com.dranorix.plugin.PluginHost;

import java.util.HashMap;
import java.util.Map;

/**
 * The camera plugin: the page reaches it under the name "velnelioPlugin" and it answers through
 * QueueJavascript, which every class of this package uses.
 */
public class velnelioPlugin implements Plugin, Plugin.ViewProvider {
    private static final String TAG = "velnelioPlugin";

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
        sessions.put(callbackId, new DeviceSession(callbackId, address, port, jsonMode, reuseSocket, framed));
    }

    /**
     * False when the session is unknown or CameraComms could not send or queue the message.
     */
    @JavascriptInterface
    public boolean sendToSession(int callbackId, String msg) {
        DeviceSession session = sessions.get(callbackId);
        return session != null && session.comms.send(msg);
    }

    /**
     * Level 0 D, 1 V, 2 I, 3 W, 4 E, as FileLogger numbers them.
     */
    @JavascriptInterface
    public void log(int level, String tag, String msg) {
        FileLogger.log2(level, tag, msg);
    }

    /**
     * Answers {"filename":...} (success) or {"error":...} (failure); a null zipName gives Archive.zip.
     */
    @JavascriptInterface
    public void getLogArchive(final int callbackId, final String zipName) {
        new Thread() {
            @Override
            public void run() {
                String json = FileLogger.getArchive(zipName);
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

    @Override
    public android.app.Fragment getView(String slotName) {
        return null;
    }
}

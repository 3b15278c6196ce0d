package com.velnelio.mypeqplugin;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.dranorix.plugin.Plugin;
import com.dranorix.plugin.PluginHost;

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

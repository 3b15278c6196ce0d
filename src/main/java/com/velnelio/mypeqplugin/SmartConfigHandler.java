/*
 * Starts Wi-Fi provisioning for a device chosen by a type string and routes completion between the
 * helpers it starts. A JavaScript callback template holding callbackId is built first and handed
 * to each helper, which fills in a success flag and a JSON detail. The two camera types run the
 * shared EzWifiConfigManager and a DahuaSmartConfig at the same time, with this class as callback
 * for both; whichever side finishes first detaches the callbacks and stops the other. cancel stops
 * whatever helpers this instance holds. pluginHost is static, so each new handler replaces the
 * host used by all of them.
 */
package com.velnelio.mypeqplugin;

import android.content.Context;
import android.text.TextUtils;

public class SmartConfigHandler implements DahuaSmartConfig.SmartConfigCallback,
        EzWifiConfigManager.ConfigCallback {

    private static final String TAG = "smartConfigHandler";

    private static final String DAHUA_TYPE = "dahua-camera";
    private static final String MOMENTUM_TYPE = "momentum-camera";
    private static final String HIKVISION_TYPE = "hikvision-camera";

    private static final String EZ_WIFI_TYPE = "ez-wifi-config";
    private static final String SMARTPLUG_TYPE = "smartplug";
    private static final int FAILURE_CODE = -1;
    private static final int SUCCESS_CODE = 1;
    private DahuaSmartConfig dahuaConfig;

    private EzWifiConfigManager ezConfig;

    private SmartplugConfigManager plugConfig;
    private String ssid;
    private String password;

    private String deviceName;
    private Context context;
    private int callbackId;
    private String deviceType;
    private String callbackTemplate;
    /**
     * Every constructor overwrites this through the synchronized setter, so the latest host is
     * shared by all instances.
     */
    private static com.dranorix.plugin.PluginHost pluginHost = null;

    public SmartConfigHandler(Context context, com.dranorix.plugin.PluginHost pluginHost,
            String deviceType, String deviceName, String ssid,
            String password, int callbackId) {
        this.context = context;
        this.deviceType = deviceType;
        this.deviceName = deviceName;
        this.ssid = ssid;
        this.password = password;
        this.callbackId = callbackId;
        setPluginHost(pluginHost);
        startSmartConfig();
    }

    public void startSmartConfig() {
        FileLogger.info(TAG,
                "smartConfig(" + this.deviceType + ", " + this.deviceName
                        + ")");
        // For callbackId 7 and sendResult(true, "{\"type\": 1}") the script becomes try
        // {PLUGIN._nativeCallbacks[7](true, {"type": 1});} catch(e) {tmts.log(e);}, so errors
        // thrown by the page callback are logged on the page.
        callbackTemplate = "try {"
                + "PLUGIN._nativeCallbacks["
                + callbackId
                + "]"
                + "(%s, %s);"
                + "} catch(e) {"
                + "tmts.log(e);" + "}";
        // The manager comes from getInstance and is started before dahuaConfig exists, so an early
        // manager callback sees dahuaConfig still null.
        if (this.deviceType.equals(DAHUA_TYPE) || this.deviceType.equals(HIKVISION_TYPE)) {
            ezConfig = EzWifiConfigManager.getInstance(context);
            ezConfig.setCallback(this);
            ezConfig.startConfig(deviceName, ssid, password, callbackTemplate);
            dahuaConfig = new DahuaSmartConfig(this.context, this.deviceName,
                    this.ssid, this.password, this.callbackTemplate);
            dahuaConfig.setResultCallback(this);
        } else if (this.deviceType.equals(MOMENTUM_TYPE)) {
            // No reference is kept, so cancel does not reach this run.
            new MomentumSmartConfig(this.context, this.deviceName, this.ssid,
                    this.password, this.callbackTemplate);
        } else if (this.deviceType.equals(EZ_WIFI_TYPE)) {
            ezConfig = EzWifiConfigManager.getInstance(this.context);
            ezConfig.setCallback(this);
            ezConfig.startConfig(this.deviceName, this.ssid, this.password, callbackTemplate);
        } else if (this.deviceType.equals(SMARTPLUG_TYPE)) {
            plugConfig = new SmartplugConfigManager(this.context, this.deviceName,
                    this.ssid, this.password, this.callbackTemplate);
            plugConfig.startIfConnected();
        } else {
            // Unknown types fail at once with type -1, sent straight through pluginHost instead of
            // the queue.
            pluginHost.runJavascript("try {" + "PLUGIN._nativeCallbacks[" + callbackId + "]" + "(false, {type: -1});" + "} catch(e) {"
                    + "tmts.log(e);" + "}");
        }
    }

    @Override
    public void onResult(boolean found) {
        FileLogger.debug(TAG, "onDahuaFinished");
        dahuaConfig.setResultCallback(null);
        if (ezConfig != null) {
            ezConfig.setCallback(null);
            ezConfig.setConfigSucceeded(found);
            ezConfig.stopConfig();
        }

    }

    @Override
    public void onDeviceFound(final String foundDevice) {
        // Matching runs on a new thread; only a name equal to deviceName, ignoring case, reports
        // success, after which dahuaConfig is stopped and the manager stopped as succeeded.
        FileLogger.debug("onDeviceFound",foundDevice);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(deviceName) && deviceName.equalsIgnoreCase(foundDevice)) {
                    sendResult(true, "{\"type\": 1}");
                    onConfigTimeout();
                    ezConfig.setConfigSucceeded(true);
                    ezConfig.stopConfig();
                }
            }
        }).start();
            
    }

    @Override
    public void onConfigTimeout() {
        FileLogger.debug(TAG, "onEZConfigFinished");
        if (dahuaConfig != null) {
            ezConfig.setCallback(null);
            dahuaConfig.setResultCallback(null);
            dahuaConfig.stop();
        }
    }

    /**
     * Each helper is null-checked, so cancelling works whichever type was started; the manager is
     * marked as not succeeded before it stops.
     */
    public void cancel() {
        FileLogger.debug(TAG, "cancelled");
        if (dahuaConfig != null) {
            dahuaConfig.setResultCallback(null);
            dahuaConfig.stop();
        }
        if (ezConfig != null) {
            ezConfig.setCallback(null);
            ezConfig.setConfigSucceeded(false);
            ezConfig.stopConfig();
        }
        if (plugConfig != null) {
            plugConfig.stopSmartConfig();
        }
    }

    private static synchronized void setPluginHost(com.dranorix.plugin.PluginHost host) {
        pluginHost = host;
    }
    
    /**
     * Same formatting as the template built in startSmartConfig; the script goes out through
     * velnelioPlugin's queue.
     */
    private void sendResult(boolean success, String details) {
        if(callbackTemplate!=null){
            velnelioPlugin.QueueJavascript(String.format(callbackTemplate, (success ? "true" : "false"), details));
        }
        
    }
}

/*
 * Ties one CameraComms connection to the callback id the page supplied. The comms object is built
 * with this session as the target of its reports, and sendResponse queues a script that calls the
 * page's PLUGIN._nativeCallbacks entry for that id; any script error is logged through tmts.log.
 */
package com.velnelio.mypeqplugin;

/**
 * One camera session the page opened: its CameraComms reports here, and every report (type 10
 * connected, 2 data, 99 error) answers the page's callback id.
 */
public class DeviceSession {
    private final int callbackId;
    public final CameraComms comms;

    public DeviceSession(int callbackId, String address, int port, boolean jsonMode,
            boolean reuseSocket, boolean framed) {
        this.callbackId = callbackId;
        this.comms = new CameraComms(address, port, this, jsonMode, reuseSocket, framed);
    }

    public void sendResponse(boolean success, String json) {
        // json is inserted as raw text, so it must already be valid JavaScript, such as a JSON
        // literal; success becomes true or false.
        velnelioPlugin.QueueJavascript("try {PLUGIN._nativeCallbacks[" + callbackId + "](" + success + ", " + json
                + ");} catch(e) {tmts.log(e);}");
    }
}

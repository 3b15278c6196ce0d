/*
 * Holds the state of one tunnel: device id, service port, local port and TunnelStatus. It forwards
 * status changes to an optional listener. Instances are passed to the tunnel calls in
 * OsnCApiWrapper. Int status codes go through TunnelStatus.fromIndex, so an out-of-range code
 * becomes OSN_ERROR.
 */
package com.bralelor.api;

import android.util.Log;

public class OzConnectInfo {

    public interface OnTunnelStatusChangeListener {

        void onTunnelStatusChange(OzConnectInfo info);
    }

    private int servicePort = 0;
    private int localPort = 0;
    /**
     * Before any status is set, a tunnel reads as unable to reach the agent, not as OK.
     */
    private TunnelStatus tunnelStatus = TunnelStatus.OSN_ERROR_CANNOT_CONNECT_TO_AGENT;
    private String deviceId = "";

    private OnTunnelStatusChangeListener tunnelChangeCallback;

    public OzConnectInfo() {

    }

    public OzConnectInfo(String deviceid, int servicePort, int localport, int connectStatus) {
        this.servicePort = servicePort;
        this.localPort = localport;
        this.tunnelStatus = TunnelStatus.fromIndex(connectStatus);
        this.deviceId = deviceid;
    }

    /**
     * Copies the four data fields but not tunnelChangeCallback, so the copy has no listener until
     * one is set.
     */
    public OzConnectInfo(OzConnectInfo other) {
        servicePort = other.servicePort;
        localPort = other.localPort;
        tunnelStatus = other.tunnelStatus;
        deviceId = other.deviceId;
    }

    public int getservicePort() {
        return servicePort;
    }

    public int getlocalPort() {
        return localPort;
    }

    public TunnelStatus gettunnelStatus() {
        return tunnelStatus;
    }

    /**
     * Gives the position in TunnelStatus; for example, OSN_OK_RELAYED gives 2, and fromIndex(2)
     * returns OSN_OK_RELAYED again.
     */
    public int gettunnelStatusValue() {
        return tunnelStatus.ordinal();
    }

    public String getdeviceId() {
        return deviceId;
    }

    public void setservicePort(int servicePort) {
        this.servicePort = servicePort;
    }

    public void setlocalPort(int localPort) {
        this.localPort = localPort;
    }

    public void settunnelStatus(TunnelStatus tunnelStatus) {
        this.tunnelStatus = tunnelStatus;
    }

    public void settunnelStatus(int connectStatus) {
        this.tunnelStatus = TunnelStatus.fromIndex(connectStatus);
    }

    public void setdeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setTunnelChangeCallback(OnTunnelStatusChangeListener callback) {
        tunnelChangeCallback = callback;
    }

    /**
     * The listener gets the info argument, which need not be this object. A null info throws at
     * the log line before the listener is reached.
     */
    public void onTunnelStatusChange(OzConnectInfo info) {
        Log.d("tunnelchange", "Tunnel status change: " + info.getdeviceId());
        if (tunnelChangeCallback != null) {
            tunnelChangeCallback.onTunnelStatusChange(info);
        }
    }
}

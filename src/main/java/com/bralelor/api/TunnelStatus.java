/*
 * Lists tunnel result codes, and each constant's position is its numeric code. fromIndex turns an
 * int into a constant, and OzConnectInfo turns a constant back into an int with ordinal().
 * Inserting or reordering constants changes every mapping.
 */
package com.bralelor.api;

import android.util.Log;

public enum TunnelStatus {
    OSN_OK,
    OSN_OK_P2P,
    OSN_OK_RELAYED,
    OSN_ERROR_API_NOT_INITIALIZED,
    OSN_ERROR_NO_NETWORK,
    OSN_ERROR_CANNOT_CONNECT_TO_AGENT,
    OSN_ERROR_LOCAL_PORT_ALREADY_USED,
    OSN_ERROR_AGENT_RESOURCES_LIMIT_REACHED,
    OSN_ERROR_INVALID_DEVICE_ID,
    OSN_ERROR_INVALID_SERVICE_PORT,
    OSN_ERROR_INVALID_LOCAL_PORT,
    OSN_ERROR_INVALID_TUNNEL,
    OSN_ERROR,
    OSN_OK_DIRECT;

    private final static String LOG_TAG = "OsnStatus";

    // Maps a native status code to its enum value, falling back to OSN_ERROR.
    static TunnelStatus fromIndex(int index) {
        TunnelStatus status;

        // Valid codes are 0 to 13, so 13 gives OSN_OK_DIRECT, while -1 or 14 falls to OSN_ERROR.
        if (index >= 0 && index < values().length) {
            status = values()[index];
        } else {
            Log.d(LOG_TAG, "Index out of bounds look into this.");
            status = OSN_ERROR;
        }

        return status;
    }
}

package com.bralelor.api;

import android.util.Log;

public enum ConnectStatus {
    /**
     * Position is the status code fromIndex expects: OSN_P2P is 0, OSN_NOT_INITIALIZED is 3.
     */
    OSN_P2P,
    OSN_RELAYED,
    OSN_DISCONNECTED,
    OSN_NOT_INITIALIZED;

    private final static String LOG_TAG = "OzConnectStatus";

    // Maps a native status code to its enum value, falling back to OSN_NOT_INITIALIZED.
    static ConnectStatus fromIndex(int index) {
        ConnectStatus status;

        if (index >= 0 && index < values().length) {
            status = values()[index];
        } else {
            Log.d(LOG_TAG, "Index out of bounds look into this.");
            status = OSN_NOT_INITIALIZED;
        }

        return status;
    }
}

/*
 * Contract between the host activity and its native plugins: each Plugin gets a Context and a
 * PluginHost and is then exposed to the page under a name. The nested interfaces are extra roles a
 * plugin may also implement; wrapper finds the permission listener role with instanceof.
 */
package com.dranorix.plugin;

import android.content.Context;

/**
 * A native part that the page calls through a JavaScript interface under the plugin's name.
 * The host calls Init once, before the page can reach it.
 */
public interface Plugin {
    void Init(Context context, PluginHost host);

    /** A plugin that shows a fragment in a slot over the page. */
    interface ViewProvider {
        android.app.Fragment getView(String slotName);
    }

    /** The same with a support library fragment. */
    interface SupportViewProvider {
        android.support.v4.app.Fragment getSupportView(String slotName);
    }

    /** A plugin that is told the results of the permission requests. */
    interface PermissionResultListener {
        /**
         * Called once for each permission in a request, with that permission's own grant result.
         */
        void onRequestPermissionResult(int requestCode, String permission, int grantResult);
    }
}

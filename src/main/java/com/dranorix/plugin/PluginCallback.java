/*
 * Handle through which a view plugin reports results to the page; getId identifies it.
 */
package com.dranorix.plugin;

/** How a view plugin answers the page. */
public interface PluginCallback {
    void onResult(boolean success, int errorCode, Object... arguments);

    int getId();
}

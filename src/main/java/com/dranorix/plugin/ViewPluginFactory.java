/*
 * createView receives the current plugin as reuse and may return it reloaded with the new
 * parameters; the callback is how the plugin answers the page.
 */
package com.dranorix.plugin;

import android.content.Context;

import org.json.JSONObject;

/** Makes a view plugin, or loads the given one again when it is of its kind. */
public interface ViewPluginFactory {
    ViewPlugin createView(Context context, int pluginId, PluginCallback callback, ViewPlugin reuse,
            JSONObject parameters);
}

/*
 * A live view plugin: its view, whether it takes touch gestures, and close to release it.
 */
package com.dranorix.plugin;

import android.view.View;

/** A view that a ViewPluginFactory made for the page. */
public interface ViewPlugin {
    View getView();

    boolean wantGestures();

    void close();
}

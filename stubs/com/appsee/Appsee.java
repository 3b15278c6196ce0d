// Stand-in for the Appsee analytics SDK: only what the camera view calls; no session recording here.
package com.appsee;

import android.view.View;

public class Appsee {
    /** A recording would hide this view; nothing is recorded here. */
    public static void markViewAsSensitive(View view) {
    }
}

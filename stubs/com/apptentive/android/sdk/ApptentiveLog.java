// Stand-in for Apptentive's logger: formats the message and writes it to logcat.
package com.apptentive.android.sdk;

import android.util.Log;

public class ApptentiveLog {
  public static void i(String message, Object... args) {
    Log.i("Apptentive", args.length == 0 ? message : String.format(message, args));
  }
}

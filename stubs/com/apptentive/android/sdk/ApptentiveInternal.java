// Stand-in for Apptentive's internal registry: registration keeps the key and logs the app's activities through lifecycle callbacks.
package com.apptentive.android.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ApptentiveInternal {
  private static ApptentiveInternal instance;

  private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
      ApptentiveLog.i("Activity created: %s", activity.getClass().getSimpleName());
    }

    public void onActivityStarted(Activity activity) {
      ApptentiveLog.i("Activity started: %s", activity.getClass().getSimpleName());
    }

    public void onActivityResumed(Activity activity) {
      ApptentiveLog.i("Activity resumed: %s", activity.getClass().getSimpleName());
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onActivityDestroyed(Activity activity) {
    }
  };

  static synchronized void register(Application application, String apiKey, String apiSignature) {
    if (instance != null) return;
    instance = new ApptentiveInternal();
    application.registerActivityLifecycleCallbacks(instance.lifecycleCallbacks);
    ApptentiveLog.i("Registered with key %s", apiKey);
  }

  public static synchronized boolean isApptentiveRegistered() {
    return instance != null;
  }

  public static synchronized ApptentiveInternal getInstance() {
    return instance;
  }

  public Application.ActivityLifecycleCallbacks getRegisteredLifecycleCallbacks() {
    return lifecycleCallbacks;
  }
}

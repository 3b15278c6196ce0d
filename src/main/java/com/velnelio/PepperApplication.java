/*
 * Application class that inherits multidex support and adds no startup work.
 */
package com.velnelio;

import android.support.multidex.MultiDexApplication;

public class PepperApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}

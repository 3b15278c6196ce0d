// Stand-in for Appsee's session and screen listener: what the SDK tells the app.
package com.appsee;

public interface AppseeListener {
    void onAppseeSessionStarting(AppseeSessionStartingInfo info);

    void onAppseeSessionStarted(AppseeSessionStartedInfo info);

    void onAppseeSessionEnding(AppseeSessionEndingInfo info);

    void onAppseeSessionEnded(AppseeSessionEndedInfo info);

    void onAppseeScreenDetected(AppseeScreenDetectedInfo info);
}

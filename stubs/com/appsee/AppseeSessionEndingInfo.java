// Stand-in for Appsee's session-ending info: a listener may keep the session going.
package com.appsee;

public class AppseeSessionEndingInfo {
    boolean shouldEndSession = true;

    public void setShouldEndSession(boolean shouldEnd) {
        shouldEndSession = shouldEnd;
    }
}

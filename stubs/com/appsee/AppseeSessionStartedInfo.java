// Stand-in for Appsee's session-started info: handed to the listeners, nothing read from it here.
package com.appsee;

public class AppseeSessionStartedInfo {
}

// Stand-in for Appsee's session-starting info: handed to the listeners, nothing read from it here.
package com.appsee;

public class AppseeSessionStartingInfo {
}

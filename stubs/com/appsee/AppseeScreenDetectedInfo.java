// Stand-in for Appsee's screen-detected info: handed to the listeners, nothing read from it here.
package com.appsee;

public class AppseeScreenDetectedInfo {
}

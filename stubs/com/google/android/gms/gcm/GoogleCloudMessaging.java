// Stand-in for Google Cloud Messaging's client: the token scope for GCM messages.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}

/*
 * Fetches a GCM registration token for the sender id in R.string.gcm_defaultSenderId on the
 * IntentService worker thread and announces it in a local broadcast with action
 * REGISTRATION_ACTION, resultCode RESULT_OK and the token under gcmToken. If getToken throws
 * IOException, only a log line is written and no broadcast goes out, so listeners hear nothing on
 * failure.
 */
package com.pelnono.safebyswann;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GCMRegistrationService extends IntentService {

    public static final String REGISTRATION_ACTION = "com.pelnono.safebyswann.GCMRegistrationService";

    public GCMRegistrationService() {
        super("RegistrationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        InstanceID instanceID = InstanceID.getInstance(this);
        String token = null;
        try {
            token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            Intent registrationComplete = new Intent(REGISTRATION_ACTION);
            registrationComplete.putExtra("resultCode", Activity.RESULT_OK);
            registrationComplete.putExtra("gcmToken", token);
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);

            Log.d("Registration Token", "Token retrieved");
        } catch (IOException e) {
            Log.d("Registration Token", "Failed to retrieve token");
            e.printStackTrace();
        }
    }
}

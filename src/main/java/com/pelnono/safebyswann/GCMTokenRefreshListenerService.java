/*
 * Starts GCMRegistrationService whenever the instance ID token is refreshed, so a new token is
 * fetched and broadcast.
 */
package com.pelnono.safebyswann;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GCMTokenRefreshListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, GCMRegistrationService.class);
        startService(intent);
    }
}

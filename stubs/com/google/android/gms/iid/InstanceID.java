// Stand-in for Google Play services' InstanceID: a random id made once per install, and tokens derived from it per sender and scope.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class InstanceID {
    private final String id;

    private InstanceID(String id) {
        this.id = id;
    }

    public static InstanceID getInstance(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).commit();
        }
        return new InstanceID(id);
    }

    /**
     * Made locally with no network call, so it never throws, unlike Play services, where
     * registration can fail with IOException.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        return id + ":" + UUID.nameUUIDFromBytes((id + "|" + authorizedEntity + "|" + scope).getBytes(StandardCharsets.UTF_8));
    }
}

/*
 * Holds one constant, a permission name string, nested inside Permission.
 */
package com.pelnono.safebyswann;

public final class PushPermissions {
    public static final class Permission {
        public static final String permission=
                "com.example.securehome.permission.C2D_MESSAGE";
    }
}

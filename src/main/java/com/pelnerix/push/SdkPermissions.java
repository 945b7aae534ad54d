package com.pelnerix.push;

/**
 * Runtime permissions required by the SDK feature set.
 */
public class SdkPermissions {
    /**
     * The SDK's notifications need these permissions granted at runtime by the app.
     */
    public static final String[] RUNTIME_PERMISSIONS = new String[]{
            android.Manifest.permission.POST_NOTIFICATIONS
    };
}

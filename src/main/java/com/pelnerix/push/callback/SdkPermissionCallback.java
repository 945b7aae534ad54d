/*
 * Receives permission names and grant results, along with an autoFlow flag.
 */
package com.pelnerix.push.callback;

public interface SdkPermissionCallback {
    void onPermissionResult(boolean autoFlow, String[] permissions, int[] grantResults);
}

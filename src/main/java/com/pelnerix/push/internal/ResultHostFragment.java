/*
 * Fragment that starts activities for a result and requests permissions for callers outside a UI,
 * then passes each callback to a registered listener. A caller sets the matching listener, calls
 * launchForResult or requestPerms with a request code, and receives that same code back in the
 * listener so it can tell its requests apart.
 */
package com.pelnerix.push.internal;

import android.content.Intent;

import androidx.fragment.app.Fragment;

public class ResultHostFragment extends Fragment {
    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public interface PermissionsResultListener {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    private ActivityResultListener activityResultListener;
    private PermissionsResultListener permissionsResultListener;

    public ResultHostFragment() {
        // Retaining the instance keeps the fragment and its listener fields across configuration
        // changes, so a result that arrives after a rotation still reaches the listener.
        setRetainInstance(true);
    }

    public void setActivityResultListener(ActivityResultListener listener) {
        this.activityResultListener = listener;
    }

    public void setPermissionsResultListener(PermissionsResultListener listener) {
        this.permissionsResultListener = listener;
    }

    @SuppressWarnings("deprecation")
    public void launchForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    public void requestPerms(String[] permissions, int requestCode) {
        requestPermissions(permissions, requestCode);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With no listener set, the result is dropped after the superclass has handled it.
        if (activityResultListener != null) {
            activityResultListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionsResultListener != null) {
            permissionsResultListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}

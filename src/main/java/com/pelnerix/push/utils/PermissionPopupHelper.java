/*
 * Shows a permission-explanation dialog built from a caller-supplied layout and reports which
 * button the user pressed through a callback.
 */
package com.pelnerix.push.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

public class PermissionPopupHelper {

    /**
     * One of these methods runs for each button press; with a null callback the buttons just close
     * the dialog.
     */
    public interface PermissionDialogCallback {
        void onPositive();
        void onNegative();
    }

    public static void showPermissionExplanationDialog(
            Activity activity,
            int layoutResId,
            int positiveTextResId,
            int negativeTextResId,
            final PermissionDialogCallback onUserResponse
    ) {
        // Inflating with a null parent means the layout root's own layout parameters are not
        // applied.
        View contentView = LayoutInflater.from(activity).inflate(layoutResId, null);

        // Because it is not cancelable, back presses and outside touches do not close it, so the
        // user must press a button.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setView(contentView)
                .setCancelable(false)
                .setPositiveButton(positiveTextResId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onUserResponse != null) onUserResponse.onPositive();
                    }
                });

        // A zero resource id means the dialog has no negative button.
        if (negativeTextResId != 0) {
            builder.setNegativeButton(negativeTextResId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (onUserResponse != null) onUserResponse.onNegative();
                }
            });
        }

        // As an Android dialog, this must be called on the UI thread while the activity is alive.
        builder.create().show();
    }
}

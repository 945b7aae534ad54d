/*
 * Handles the ACTION_NOTIFICATION_CLICK broadcast in two steps. First it may report the message as
 * seen, and then it opens the app with the route and message id copied in as extras. The persisted
 * Config decides both whether seen is sent and which activity opens. Each step logs and swallows
 * its own failures, so a failed seen report does not stop the app from opening.
 */
package com.pelnerix.push.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.pelnerix.push.Config;
import com.pelnerix.push.utils.NotificationUtil;
import com.pelnerix.push.utils.PersistUtil;

import java.util.List;

public class NotificationClickReceiver extends BroadcastReceiver {
    private static final String TAG = "NotifClickReceiver";

    public static final String ACTION_NOTIFICATION_CLICK = "com.pelnerix.push.ACTION_NOTIFICATION_CLICK";
    public static final String EXTRA_MESSAGE_ID = "messageId";
    public static final String EXTRA_ROUTE = "route";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) {
            return;
        }

        String action = intent != null ? intent.getAction() : null;
        // A null intent gives a null action and returns here, as does any other action.
        if (!ACTION_NOTIFICATION_CLICK.equals(action)) {
            return;
        }

        String messageId = intent != null ? intent.getStringExtra(EXTRA_MESSAGE_ID) : null;
        String route = intent != null ? intent.getStringExtra(EXTRA_ROUTE) : null;

        // Declared outside the try so the launch step can still use it; it stays null if loading
        // the config throws.
        Config config = null;
        try {
            config = PersistUtil.getServiceParam(context);
            if (config != null && config.isAutoSeenOnNotificationClick()) {
                NotificationUtil.get().sendSeen(context.getApplicationContext(), config, messageId);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to send seen on notification click", e);
        }

        try {
            Intent launchIntent = resolveLaunchIntent(context, config);
            if (launchIntent == null) {
                Log.w(TAG, "Failed to open app on notification click: no launch intent found");
                return;
            }

            // NEW_TASK allows starting an activity from a receiver context, and CLEAR_TOP with
            // SINGLE_TOP reuses an existing instance of the target instead of stacking a new one.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Null or blank values are not forwarded, so the activity sees no extra rather than an
            // empty one.
            if (route != null && !route.isBlank()) {
                launchIntent.putExtra(EXTRA_ROUTE, route);
            }
            if (messageId != null && !messageId.isBlank()) {
                launchIntent.putExtra(EXTRA_MESSAGE_ID, messageId);
            }

            context.startActivity(launchIntent);
        } catch (Exception e) {
            Log.w(TAG, "Failed to open app on notification click", e);
        }
    }

    /**
     * Tries three sources in order and returns the first that works: the activity class named in
     * Config, the package's launch intent, then the first launcher activity found by query.
     */
    private Intent resolveLaunchIntent(Context context, Config config) {
        if (config != null
                && config.getMainAppActivity() != null
                && !config.getMainAppActivity().isBlank()) {
            try {
                // The configured value must be a fully qualified class name; surrounding
                // whitespace is trimmed, and a class that cannot be loaded falls through to the
                // package lookup.
                Class<?> activityClass = Class.forName(config.getMainAppActivity().trim());
                Intent intent = new Intent(context, activityClass);
                intent.setPackage(context.getPackageName());
                return intent;
            } catch (Exception e) {
                Log.w(TAG, "resolveLaunchIntent: mainAppActivity from config is not resolvable", e);
            }
        }

        // The package manager can return null here, which moves on to the direct query.
        Intent byPackage = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        if (byPackage != null) {
            return byPackage;
        }

        try {
            PackageManager pm = context.getPackageManager();
            Intent probe = new Intent(Intent.ACTION_MAIN);
            probe.addCategory(Intent.CATEGORY_LAUNCHER);
            probe.setPackage(context.getPackageName());

            List<ResolveInfo> matches = pm.queryIntentActivities(probe, PackageManager.MATCH_DEFAULT_ONLY);
            if (matches != null && !matches.isEmpty()) {
                ResolveInfo ri = matches.get(0);
                Intent launch = new Intent(Intent.ACTION_MAIN);
                launch.addCategory(Intent.CATEGORY_LAUNCHER);
                launch.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
                return launch;
            }
        } catch (Exception e) {
            Log.w(TAG, "resolveLaunchIntent: launcher query failed", e);
        }

        // Null makes onReceive log and skip opening the app.
        return null;
    }
}

/*
 * Answers whether the app's own package may post notifications and whether battery optimizations
 * skip it, and opens the matching system screens. Both screen openers go through startForPackage,
 * which puts the package into the intent's data URI.
 */
package com.velrotor.amaptrack.loc.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * System checks and settings screens for this app's package. The screens start as new tasks, so
 * any Context may open them.
 */
public class AppCheckerUtil {

    public static boolean areNotificationsEnabled(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager.areNotificationsEnabled();
    }

    public static void goSelfSetting(Context context) {
        startForPackage(context, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Asks about context.getPackageName(), so the answer is for the package of whatever
        // context is passed.
        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static void requestIgnoreBatteryOptimizations(Context context) {
        startForPackage(context, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
    }

    private static void startForPackage(Context context, String action) {
        // Both settings actions read the target app from this data URI, for example
        // package:com.velrotor.amaptrack under the tests.
        Intent intent = new Intent(action, Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

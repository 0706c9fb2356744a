/*
 * Checks the AMap-Loc module through ExampleHost. Privacy consent gates the location SDK, GPS
 * fixes reach the listener until location stops, and the API key and background notification reach
 * a started service. The system checks follow the shadowed managers, and geofences broadcast leave
 * and enter events until removed. Before each test, both manager singletons are cleared by
 * reflection and consent is revoked, so no state carries over. Tests that wait on the SDK pump
 * simulated time with ExampleHost.idle and fixesUntil.
 */
package com.velrotor.amaptrack;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocationClient;
import com.velrotor.amaptrack.loc.AMapGeoFenceManager;
import com.velrotor.amaptrack.loc.GaodeLocManager;
import com.velrotor.amaptrack.loc.GaodeLocModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GaodeLocModuleTest {
    /**
     * A new host per test instance also reruns the Application hook.
     */
    private final ExampleHost host = new ExampleHost();
    private GaodeLocModule loc;

    /** Each test starts as a new process: no consent yet, and no manager singletons. */
    @Before
    public void newProcess() throws Exception {
        // Sets each class's static instance field to null, so neither manager's earlier state
        // carries over.
        for (Class<?> singleton : new Class<?>[]{GaodeLocManager.class, AMapGeoFenceManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Undoes any consent that an earlier test gave.
        AMapLocationClient.updatePrivacyAgree(host.app, false);
        loc = (GaodeLocModule) host.module("AMap-Loc");
    }

    private void consent() {
        // Shows the privacy notice, then agrees; tests that need the SDK call this first.
        loc.updatePrivacyShow(true, true);
        loc.updatePrivacyAgree(true);
    }

    @Test
    public void nothingRunsBeforePrivacyConsent() {
        // Before consent, starting has no visible effect: not started, no version, no service.
        loc.startLocation();
        assertFalse(loc.isStarted());
        assertNull(loc.getVersion());
        assertNull(shadowOf(host.app).getNextStartedService());

        consent();

        assertEquals("6.5.1", loc.getVersion());
    }

    @Test
    public void gpsFixReachesTheLocationListener() throws Exception {
        consent();
        // Only fine location is granted here, and that is enough for the fix to be delivered.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RecordingCallback listener = new RecordingCallback();
        loc.setLocationListener(listener);
        loc.setLocationOption(JSON.parseObject("{\"locationMode\":1}"));
        loc.startLocation();

        fixesUntil(listener.results, 1, 31.23, 121.47);

        assertTrue(loc.isStarted());
        assertEquals(0, listener.results.get(0).getIntValue("code"));
        assertEquals(31.23, listener.results.get(0).getJSONObject("data").getDoubleValue("latitude"), 0.01);
        loc.stopLocation();
        // One idle second lets the stop take effect before the list is cleared; the next fix must
        // then bring nothing within 25 seconds.
        ExampleHost.idle(1);
        listener.results.clear();
        fixesUntil(listener.results, 1, 31.24, 121.48);
        assertTrue(listener.results.isEmpty());
    }

    @Test
    public void deviceIdComesFromTheSdk() {
        consent();
        assertFalse(loc.getDeviceId().isEmpty());
    }

    @Test
    public void apiKeyReachesTheSdk() throws Exception {
        consent();
        loc.setApiKey("test-api-key");
        loc.startLocation();
        ExampleHost.idle(1);

        // The key is looked for among the extras of every started service intent.
        assertTrue(startedServiceExtras().contains("test-api-key"));
    }

    @Test
    public void backgroundLocationHandsTheSdkTheNotification() throws Exception {
        consent();
        loc.enableBackgroundLocation(JSON.parseObject("{\"title\":\"Tracking\",\"content\":\"On the way\"}"));
        ExampleHost.idle(1);

        List<Object> extras = startedServiceExtras();
        assertTrue(extras.contains(2001));
        Notification notification = null;
        // If more than one Notification extra arrives, the last one wins; if none arrives, the
        // next assertion fails on null.
        for (Object extra : extras) {
            if (extra instanceof Notification) {
                notification = (Notification) extra;
            }
        }
        assertEquals("Tracking", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("On the way", notification.extras.getString(Notification.EXTRA_TEXT));

        // The argument true is expected back as an extra of a newly started service intent.
        loc.disableBackgroundLocation(true);
        ExampleHost.idle(1);
        assertTrue(startedServiceExtras().contains(true));
    }

    /**
     * Drains every started service intent and flattens all their extras into one list, so which
     * intent held a value is lost.
     */
    private List<Object> startedServiceExtras() {
        List<Object> extras = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(host.app).getNextStartedService()) != null; ) {
            for (String key : intent.getExtras().keySet()) {
                extras.add(intent.getExtras().get(key));
            }
        }
        return extras;
    }

    @Test
    public void notificationsAnswerFollowsTheSystemSetting() {
        NotificationManager notificationManager = host.page.getSystemService(NotificationManager.class);
        // Toggling the flag both ways shows the module reads the setting on every call.
        shadowOf(notificationManager).setNotificationsEnabled(false);
        assertFalse(loc.areNotificationsEnabled());
        shadowOf(notificationManager).setNotificationsEnabled(true);
        assertTrue(loc.areNotificationsEnabled());
    }

    @Test
    public void batteryAnswerFollowsThePowerManagerAndTheRequestOpensTheSystemScreen() {
        // Optimizations apply to the package until the shadow says otherwise.
        assertFalse(loc.isIgnoringBatteryOptimizations());
        shadowOf(host.page.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(host.app.getPackageName(), true);
        assertTrue(loc.isIgnoringBatteryOptimizations());

        loc.requestIgnoreBatteryOptimizations();
        assertStartedForThisPackage(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
    }

    @Test
    public void openSettingOpensThisAppsDetails() {
        loc.openSetting();
        assertStartedForThisPackage(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    }

    private void assertStartedForThisPackage(String action) {
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals("package:com.velrotor.amaptrack", intent.getDataString());
    }

    @Test
    public void geoFencesReportLeavingAndEnteringUntilRemoved() throws Exception {
        consent();
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<Intent> broadcasts = new ArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(AMapGeoFenceManager.GEOFENCE_BROADCAST_ACTION), Context.RECEIVER_EXPORTED);
        // Three fences: a 300 m round one at 39.9015, 116.4062, one of unknown type, and a small
        // triangle near 39.80, 116.30; only the two known shapes are expected to report.
        loc.addGeoFence(JSON.parseObject("{\"geoFences\":["
                + "{\"type\":\"round\",\"customId\":\"round\",\"point\":{\"latitude\":39.9015,\"longitude\":116.4062},\"radius\":300},"
                + "{\"type\":\"unknown\",\"customId\":\"unknown\"},"
                + "{\"type\":\"polygon\",\"customId\":\"polygon\",\"points\":[{\"latitude\":39.80,\"longitude\":116.30},"
                + "{\"latitude\":39.80,\"longitude\":116.31},{\"latitude\":39.81,\"longitude\":116.31}]}]}"));
        // Two idle seconds let the fences be set up before any fix.
        ExampleHost.idle(2);

        // 39.95, 116.40 lies about 5 km north of both fences, so each reports event 2; waiting for
        // 3 gives a stray third broadcast time to show.
        fixesUntil(broadcasts, 3, 39.95, 116.40);
        assertEquals(2, broadcasts.size());
        for (Intent broadcast : broadcasts) {
            assertEquals(2, broadcast.getIntExtra("event", 0));
        }
        // The round fence reports before the polygon.
        assertEquals("round", broadcasts.get(0).getStringExtra("customId"));
        assertEquals("polygon", broadcasts.get(1).getStringExtra("customId"));

        broadcasts.clear();
        // A fix back near the round fence makes it report event 1.
        fixesUntil(broadcasts, 1, 39.90, 116.40);
        assertEquals("round", broadcasts.get(0).getStringExtra("customId"));
        assertEquals(1, broadcasts.get(0).getIntExtra("event", 0));

        loc.removeGeoFence();
        broadcasts.clear();
        fixesUntil(broadcasts, 1, 39.95, 116.40);
        // After removal, the same outside fix must bring no broadcast within 25 seconds.
        assertTrue(broadcasts.isEmpty());
    }

    /** Gives a GPS fix every ten seconds until count results came, or 25 seconds passed. */
    private void fixesUntil(List<?> results, int count, double latitude, double longitude) throws Exception {
        // Fixes go out at i = 0, 10 and 20, so at most three per call, and the loop stops early
        // once the list reaches count.
        for (int i = 0; i < 25 && results.size() < count; i++) {
            if (i % 10 == 0) {
                host.gps(latitude, longitude);
            }
            ExampleHost.idle(1);
        }
    }
}

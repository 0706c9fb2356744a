/*
 * Drives the plugin's JS modules as a uni-app page would, under Robolectric. The constructor runs
 * the Application hook so that module names resolve in UniSDKEngine. module creates and caches one
 * instance per name, all bound to a single Activity page. call turns a text line into a simulated
 * device event, a permission answer, a wait, or a reflective call of an @UniJSMethod. After each
 * line, run lets a simulated second pass and prints every started activity and service, plus any
 * geofence broadcast its receiver catches.
 */
package com.velrotor.amaptrack;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.velrotor.amaptrack.loc.AMapGeoFenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the uni-app host's part under Robolectric, Android's host here, and runs a file
 * of calls, one a line (see README.md):
 * mvn -q test -Dtest=ExampleHost -Dcalls=example/calls.txt
 * The tests use the same host to reach the modules as AMapTrackAppProxy registers them.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * One set-up Activity stands for the page; every module's instance wraps it, so all permission
     * requests land on this one Activity.
     */
    public final Activity page = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Insertion order makes answer forward results in the order the modules were first named.
     */
    private final Map<String, UniModule> modules = new LinkedHashMap<>();

    public ExampleHost() {
        // Runs before any module is made, as the host does when it loads the plugin.
        new AMapTrackAppProxy().onCreate(app);
    }

    @Test
    public void run() throws Exception {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("  broadcast " + intent.getAction() + " " + extras(intent));
            }
        }, new IntentFilter(AMapGeoFenceManager.GEOFENCE_BROADCAST_ACTION), Context.RECEIVER_EXPORTED);
        // The path comes from the calls system property, else example/calls.txt.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                System.out.println("> " + line);
                call(line.trim());
                // One simulated second after each call lets posted work run before the started
                // intents are drained.
                idle(1);
                // getNextStartedActivity removes each intent it returns, so each prints once,
                // under the line that caused it.
                for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                    System.out.println("  started activity " + intent.getAction() + " " + intent.getDataString());
                }
                for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                    System.out.println("  started service " + intent.getComponent().getClassName() + " " + extras(intent));
                }
            }
        }
    }

    private void call(String line) throws Exception {
        // Splits only at the first whitespace run, so in 'AMap-Loc.setLocationOption
        // [{"locationMode":1}]' the whole JSON array stays in words[1].
        String[] words = line.split("\\s+", 2);
        if (words[0].equals("gps")) {
            // Expects latitude then longitude, e.g. 'gps 39.90 116.40'.
            String[] latLon = words[1].split("\\s+");
            gps(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]));
        } else if (words[0].equals("grant") || words[0].equals("deny")) {
            // Both words answer the page's last permission request.
            answer(words[0].equals("grant"));
        } else if (words[0].equals("wait")) {
            idle(Integer.parseInt(words[1]));
        } else {
            // Splitting at the last dot lets a module name such as AMap-Loc keep any dots of its
            // own; a word with no dot makes substring throw.
            String name = words[0].substring(0, words[0].lastIndexOf('.'));
            String methodName = words[0].substring(name.length() + 1);
            JSONArray args = words.length > 1 ? JSON.parseArray(words[1]) : new JSONArray();
            UniModule module = module(name);
            // The first annotated method of that name that getMethods yields is called; overloads
            // are not told apart.
            for (Method method : module.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.isAnnotationPresent(UniJSMethod.class)) {
                    List<Object> values = new ArrayList<>();
                    for (Class<?> type : method.getParameterTypes()) {
                        // The args index is the parameter's position with callbacks counted, so
                        // for (callback, String) the String is read from args[1].
                        values.add(type == UniJSCallback.class ? printingCallback(line)
                                : args.getObject(values.size(), type));
                    }
                    Object result = method.invoke(module, values.toArray());
                    if (method.getReturnType() != void.class) {
                        System.out.println("  returned " + result);
                    }
                    return;
                }
            }
            // Reached only when no annotated method matched; the run goes on with the next line.
            System.out.println("  no @UniJSMethod " + methodName + " in " + name);
        }
    }

    /** Creates the module registered under name the first time it is named, for the page. */
    public UniModule module(String name) throws Exception {
        // An unregistered name makes getUniModule return null, so the reflective creation throws.
        if (!modules.containsKey(name)) {
            UniModule module = (UniModule) UniSDKEngine.getUniModule(name).getDeclaredConstructor().newInstance();
            // Both instance fields get the same wrapper of the page.
            module.mUniSDKInstance = module.mWXSDKInstance = new UniSDKInstance(page);
            modules.put(name, module);
        }
        return modules.get(name);
    }

    /** A GPS fix, as the device gives it once location is permitted. */
    public void gps(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // The elapsed-time stamp comes from the simulated clock that idle advances.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // The provider must be on for simulateLocation to reach GPS listeners.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationManager.simulateLocation(location);
    }

    /** The user's answer to the page's last permission request, handed to every created module. */
    public void answer(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission gets the same answer; there is no partial grant.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Granting in the shadow too makes later permission checks see it; a denial changes
            // nothing there.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        // Every created module hears the result, not only the one that asked, so each must filter
        // by request code.
        for (UniModule module : modules.values()) {
            module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    /** Lets simulated seconds pass, with a short real pause each, so that the SDK's threads run. */
    public static void idle(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            // Advances the main looper one simulated second, running what falls due, then sleeps
            // 100 ms of real time.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(100);
        }
    }

    private static String extras(Intent intent) {
        Map<String, Object> extras = new LinkedHashMap<>();
        for (String key : intent.getExtras().keySet()) {
            extras.put(key, intent.getExtras().get(key));
        }
        return extras.toString();
    }

    /**
     * Prints each result under the call line that produced it; after invoke, later keep-alive
     * results are muted, as a dropped callback would be.
     */
    private static UniJSCallback printingCallback(final String call) {
        return new UniJSCallback() {
            private boolean dropped;

            @Override
            public void invoke(Object data) {
                invokeAndKeepAlive(data);
                // Set after printing, so the invoke result itself still shows.
                dropped = true;
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                if (!dropped) {
                    System.out.println("  callback of " + call + ": " + data);
                }
            }
        };
    }
}

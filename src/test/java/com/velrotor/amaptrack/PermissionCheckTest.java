/*
 * Checks the location-permission flow through the two registered modules. With location already
 * granted, the track module's check answers true at once. A request from the location module
 * ignores a result that carries another request code, and answers false exactly once when the user
 * denies.
 */
package com.velrotor.amaptrack;

import android.Manifest;

import com.velrotor.amaptrack.loc.GaodeLocModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import io.dcloud.feature.uniapp.UniSDKEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckTest {
    private final ExampleHost host = new ExampleHost();

    @Test
    public void trackModuleAnswersAtOnceWhenLocationIsGranted() throws Exception {
        assertSame(GaodeLocModule.class, UniSDKEngine.getUniModule("AMap-Loc"));
        assertSame(AMapTrackModule.class, UniSDKEngine.getUniModule("AMap-Track"));
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        RecordingCallback callback = new RecordingCallback();

        ((AMapTrackModule) host.module("AMap-Track")).checkLocationPermission(callback);

        assertTrue(callback.results.get(0).getBooleanValue("result"));
    }

    @Test
    public void deniedRequestAnswersFalseOnlyOnceAndOnlyForItsOwnCode() throws Exception {
        GaodeLocModule loc = (GaodeLocModule) host.module("AMap-Loc");
        // The track module is created too, so answer forwards the denial to both modules, yet the
        // callback must hear only one result.
        host.module("AMap-Track");
        RecordingCallback callback = new RecordingCallback();

        loc.checkLocationPermission(callback);
        String[] asked = shadowOf(host.page).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).containsAll(Arrays.asList(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)));
        // Request code 1 is not the pending request's code, so this all-granted result is ignored
        // and the callback stays waiting.
        loc.onRequestPermissionsResult(1, asked, new int[]{0, 0});
        assertTrue(callback.results.isEmpty());
        host.answer(false);

        assertEquals(1, callback.results.size());
        assertFalse(callback.results.get(0).getBooleanValue("result"));
    }
}

/*
 * Registers the two JS-callable modules with the uni-app engine under the names "AMap-Loc" and
 * "AMap-Track" when the application is created. A registration failure is printed and swallowed,
 * so startup continues.
 */
package com.velrotor.amaptrack;

import android.app.Application;

import com.velrotor.amaptrack.loc.GaodeLocModule;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKEngine;

public class AMapTrackAppProxy implements UniAppHookProxy {
    @Override
    public void onCreate(Application application) {
        try {
            UniSDKEngine.registerUniModule("AMap-Loc", GaodeLocModule.class);
            UniSDKEngine.registerUniModule("AMap-Track", AMapTrackModule.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSubProcessCreate(Application application) {

    }
}

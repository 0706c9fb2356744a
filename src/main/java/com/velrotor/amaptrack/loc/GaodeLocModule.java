/*
 * Exposes location, privacy, permission, battery and geofence functions to uni-app JS. Location
 * methods fetch the GaodeLocManager singleton with the instance's context and delegate to it, so
 * all module instances share one client and one callback. Geofence methods delegate to the
 * AMapGeoFenceManager singleton. The rest call static AMapLocationClient or AppCheckerUtil
 * helpers. Methods marked uiThread = false return their value to JS synchronously.
 */
package com.velrotor.amaptrack.loc;

import android.app.Activity;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocationClient;
import com.velrotor.amaptrack.loc.util.AppCheckerUtil;
import com.velrotor.amaptrack.util.PermissionUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class GaodeLocModule extends UniModule {

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Sends the system result to the same PermissionUtil instance that issued the request.
        PermissionUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @UniJSMethod
    public void checkLocationPermission(final UniJSCallback jsCallback) {
        // Does work only when the context is an Activity. Otherwise the JS callback is never
        // invoked.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mWXSDKInstance.getContext();
            PermissionUtil.getInstance().requestPermissions(activity, new PermissionUtil.OnPermissionListener() {
                @Override
                public void onCompleted(boolean result, String msg) {
                    if (jsCallback != null) {
                        JSONObject resultObj = new JSONObject();
                        resultObj.put("result", result);
                        resultObj.put("msg", msg);
                        jsCallback.invoke(resultObj);
                    }
                }
            });
        }
    }

    @UniJSMethod
    public void updatePrivacyShow(boolean isContains, boolean isShow) {
        AMapLocationClient.updatePrivacyShow(mUniSDKInstance.getContext(),isContains,isShow);
    }

    @UniJSMethod
    public void updatePrivacyAgree(boolean agree) {
        AMapLocationClient.updatePrivacyAgree(mUniSDKInstance.getContext(),agree);
    }

    @UniJSMethod(uiThread = false)
    public boolean areNotificationsEnabled() {
        return AppCheckerUtil.areNotificationsEnabled(mWXSDKInstance.getContext());
    }

    @UniJSMethod
    public void openSetting() {
        AppCheckerUtil.goSelfSetting(mUniSDKInstance.getContext());
    }

    @UniJSMethod(uiThread = false)
    public boolean isIgnoringBatteryOptimizations() {
        // Below Android M there are no battery optimizations for the app to be exempt from, so
        // true is reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return AppCheckerUtil.isIgnoringBatteryOptimizations(mUniSDKInstance.getContext());
        }
        return true;
    }

    @UniJSMethod
    public void requestIgnoreBatteryOptimizations() {
        // Does nothing below Android M.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppCheckerUtil.requestIgnoreBatteryOptimizations(mUniSDKInstance.getContext());
        }
    }

    @UniJSMethod
    public void setLocationListener(UniJSCallback callback) {
        // setLocationCallback makes the same call under a second name. Either one replaces the
        // single shared callback.
        GaodeLocManager.getInstance(mUniSDKInstance.getContext()).setLocationListener(callback);
    }

    @UniJSMethod
    public void setLocationCallback(UniJSCallback callback) {
        GaodeLocManager.getInstance(mUniSDKInstance.getContext()).setLocationListener(callback);
    }

    @UniJSMethod
    public void setLocationOption(JSONObject jsonObject) {
        GaodeLocManager.getInstance(mUniSDKInstance.getContext()).setLocationOption(jsonObject);
    }

    /**
     * Starting before a callback is set produces fixes that reach no JS code.
     */
    @UniJSMethod
    public void startLocation() {
        GaodeLocManager.getInstance(mUniSDKInstance.getContext()).startLocation();
    }

    @UniJSMethod
    public void stopLocation() {
        GaodeLocManager.getInstance(mUniSDKInstance.getContext()).stopLocation();
    }

    @UniJSMethod(uiThread = false)
    public boolean isStarted() {
        return GaodeLocManager.getInstance(mUniSDKInstance.getContext()).isStarted();
    }

    @UniJSMethod
    public void enableBackgroundLocation(JSONObject notificationInfo) {
        // The instance's context is used both to fetch the manager and to build the notification.
        GaodeLocManager.getInstance(mUniSDKInstance.getContext()).enableBackgroundLocation(mUniSDKInstance.getContext(), notificationInfo);
    }

    @UniJSMethod
    public void disableBackgroundLocation(boolean removeNotification) {
        GaodeLocManager.getInstance(mUniSDKInstance.getContext()).disableBackgroundLocation(removeNotification);
    }

    @UniJSMethod(uiThread = false)
    public String getDeviceId() {
        return AMapLocationClient.getDeviceId(mUniSDKInstance.getContext());
    }

    @UniJSMethod(uiThread = false)
    public String getVersion() {
        return GaodeLocManager.getInstance(mUniSDKInstance.getContext()).getVersion();
    }


    @UniJSMethod
    public void setApiKey(String key) {
        // Sets the key statically on AMapLocationClient, apart from the manager singleton.
        AMapLocationClient.setApiKey(key);
    }

    @UniJSMethod
    public void addGeoFence(JSONObject jsonObject) {
        // The context matters only on the first call, when the shared geofence client is built.
        AMapGeoFenceManager.getInstance().addGeoFence(mUniSDKInstance.getContext(), jsonObject);
    }

    @UniJSMethod
    public void removeGeoFence() {
        // Clears fences on the shared client, and does nothing if addGeoFence was never called.
        AMapGeoFenceManager.getInstance().removeGeoFence();
    }
}

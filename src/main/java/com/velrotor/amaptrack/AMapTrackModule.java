/*
 * Exposes one JS method that asks the shared PermissionUtil singleton to request permissions from
 * the hosting Activity, then sends the outcome back to JS. The module's permission result callback
 * is passed to that same singleton so it can finish the pending request.
 */
package com.velrotor.amaptrack;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.velrotor.amaptrack.util.PermissionUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class AMapTrackModule extends UniModule {

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Sends the system result to the same PermissionUtil instance that issued the request in
        // checkLocationPermission.
        PermissionUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @UniJSMethod
    public void checkLocationPermission(final UniJSCallback jsCallback) {
        // Does work only when the instance's context is an Activity. Otherwise nothing is
        // requested and the JS callback is never invoked.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mWXSDKInstance.getContext();
            PermissionUtil.getInstance().requestPermissions(activity, new PermissionUtil.OnPermissionListener() {
                @Override
                public void onCompleted(boolean result, String msg) {
                    if (jsCallback != null) {
                        JSONObject resultObj = new JSONObject();
                        resultObj.put("result", result);
                        resultObj.put("msg", msg);
                        // invoke is one-shot, so JS gets a single {result, msg} object for each
                        // checkLocationPermission call.
                        jsCallback.invoke(resultObj);
                    }
                }
            });
        }
    }
}

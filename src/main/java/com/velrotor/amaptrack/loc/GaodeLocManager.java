/*
 * Wraps one AMap location client in a process-wide singleton and turns its fixes into JSON for a
 * JS callback. getInstance creates the singleton and runs init on every call; init builds the
 * client only once, registers this object as its listener and sets Hight_Accuracy mode.
 * setLocationOption replaces the option set from a JSON map, and startLocation and stopLocation
 * drive the client. Each fix arrives in onLocationChanged, which sends a code plus either a data
 * object or an error message to the callback stored by setLocationListener. If the client could
 * not be created, the client-backed methods do nothing or return false or null.
 */
package com.velrotor.amaptrack.loc;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.velrotor.amaptrack.loc.util.NotificationUtil;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public class GaodeLocManager implements AMapLocationListener {

    private static GaodeLocManager instance;

    private GaodeLocManager() {
    }

    /**
     * Stays null if the constructor throws. The client-backed methods check it, and init tries the
     * construction again on the next getInstance call.
     */
    private AMapLocationClient mLocationClient = null;
    /**
     * Holds a single JS callback. Each setLocationListener call replaces the previous one, and
     * passing null stops delivery.
     */
    private UniJSCallback mLocationCallback = null;

    /**
     * init runs on every call, not only on first creation, so a failed client construction is
     * retried. The Context of the call that succeeds is the one the client is built with.
     */
    public static GaodeLocManager getInstance(Context context) {
        if (instance == null) {
            synchronized (GaodeLocManager.class) {
                if (instance == null) {
                    instance = new GaodeLocManager();
                }
            }
        }
        instance.init(context);
        return instance;
    }

    private void init(Context context) {
        if (mLocationClient == null) {
            try {
                // An exception from the constructor is printed and swallowed, leaving the client
                // null and the option step below skipped.
                mLocationClient = new AMapLocationClient(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mLocationClient != null) {
                mLocationClient.setLocationListener(this);
                // This is the baseline option until setLocationOption is called. Only the mode is
                // set here; the other settings keep the defaults of a new option object.
                AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
                mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//Hight_Accuracy,Battery_Saving,Device_Sensors

                mLocationClient.setLocationOption(mLocationOption);
            }
        }
    }

    /**
     * Builds a fresh option rather than editing the current one, so any key missing from the map
     * falls back to a new option's default, not to the value set in init or by an earlier call.
     * Example: {"interval":2000} followed by {"needAddress":false} leaves the interval at its
     * default again. A null or empty map changes nothing.
     */
    public void setLocationOption(JSONObject map) {
        if (mLocationClient == null || map == null || map.size() <= 0) {
            return;
        }
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        if (map.containsKey("locationMode")) {
            int locationMode = map.getIntValue("locationMode");
            // Mode codes are 0 Battery_Saving, 1 Device_Sensors and 2 Hight_Accuracy. Any other
            // value keeps the new option's default mode.
            if (locationMode == 0) {
                mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
            } else if (locationMode == 1) {
                mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
            } else if (locationMode == 2) {
                mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            }
        }
        if (map.containsKey("interval")) {
            // getIntValue turns a present key with a null value into 0.
            mLocationOption.setInterval(map.getIntValue("interval"));
        }
        if (map.containsKey("needAddress")) {
            mLocationOption.setNeedAddress(map.getBooleanValue("needAddress"));
        }
        if (map.containsKey("onceLocation")) {
            mLocationOption.setOnceLocation(map.getBooleanValue("onceLocation"));
        }
        if (map.containsKey("onceLocationLatest")) {
            mLocationOption.setOnceLocationLatest(map.getBooleanValue("onceLocationLatest"));
        }
        if (map.containsKey("mockEnable")) {
            mLocationOption.setMockEnable(map.getBooleanValue("mockEnable"));
        }
        if (map.containsKey("httpTimeOut")) {
            mLocationOption.setHttpTimeOut(map.getIntValue("httpTimeOut"));
        }
        if (map.containsKey("locationCacheEnable")) {
            mLocationOption.setLocationCacheEnable(map.getBooleanValue("locationCacheEnable"));
        }
        if (map.containsKey("lastLocationLifeCycle")) {
            mLocationOption.setLastLocationLifeCycle(map.getLongValue("lastLocationLifeCycle"));
        }
        if (map.containsKey("locationProtocol")) {
            // setLocationProtocol is static, so the protocol does not belong to this option
            // object. It stays in effect when later calls omit the key. Only 0 (HTTP) and 1
            // (HTTPS) are handled; other values change nothing.
            int locationProtocol = map.getIntValue("locationProtocol");
            if (locationProtocol == 0) {
                AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
            } else if (locationProtocol == 1) {
                AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTPS);
            }
        }
        if (map.containsKey("geoLanguage")) {
            // Unlike mode and purpose, any value other than 1 or 2, including 0, selects DEFAULT.
            int geoLanguage = map.getIntValue("geoLanguage");
            if (geoLanguage == 1) {
                mLocationOption.setGeoLanguage(AMapLocationClientOption.GeoLanguage.ZH);
            } else if (geoLanguage == 2) {
                mLocationOption.setGeoLanguage(AMapLocationClientOption.GeoLanguage.EN);
            } else {
                mLocationOption.setGeoLanguage(AMapLocationClientOption.GeoLanguage.DEFAULT);
            }
        }
        if (map.containsKey("sensorEnable")) {
            mLocationOption.setSensorEnable(map.getBooleanValue("sensorEnable"));
        }
        if (map.containsKey("wifiScan")) {
            mLocationOption.setWifiScan(map.getBooleanValue("wifiScan"));
        }
        if (map.containsKey("wifiActiveScan")) {
            mLocationOption.setWifiActiveScan(map.getBooleanValue("wifiActiveScan"));
        }
        if (map.containsKey("gpsFirst")) {
            mLocationOption.setGpsFirst(map.getBooleanValue("gpsFirst"));
        }
        if (map.containsKey("gpsFirstTimeout")) {
            mLocationOption.setGpsFirstTimeout(map.getLongValue("gpsFirstTimeout"));
        }
        if (map.containsKey("deviceModeDistanceFilter")) {
            mLocationOption.setDeviceModeDistanceFilter(map.getFloatValue("deviceModeDistanceFilter"));
        }
        if (map.containsKey("killProcess")) {
            mLocationOption.setKillProcess(map.getBooleanValue("killProcess"));
        }
        if (map.containsKey("offset")) {
            mLocationOption.setOffset(map.getBooleanValue("offset"));
        }
        if (map.containsKey("locationPurpose")) {
            // Purpose codes are 0 SignIn, 1 Transport and 2 Sport. Other values set no purpose.
            int locationPurpose = map.getIntValue("locationPurpose");
            if (locationPurpose == 0) {
                mLocationOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn);
            } else if (locationPurpose == 1) {
                mLocationOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.Transport);
            } else if (locationPurpose == 2) {
                mLocationOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.Sport);
            }
        }
        // Replaces the client's whole option set with the one built here.
        mLocationClient.setLocationOption(mLocationOption);
    }

    public void setLocationListener(UniJSCallback callback) {
        mLocationCallback = callback;
    }

    /**
     * The client can run without a callback set, but onLocationChanged then drops every fix.
     */
    public void startLocation() {
        if (mLocationClient != null) {
            mLocationClient.startLocation();
        }
    }

    public void stopLocation() {
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
        }
    }

    /**
     * Reports false when no client exists.
     */
    public boolean isStarted() {
        if (mLocationClient != null) {
            return mLocationClient.isStarted();
        }
        return false;
    }

    /**
     * NotificationUtil builds the foreground notification from notificationInfo, and it is handed
     * to the client with a fixed notification id.
     */
    public void enableBackgroundLocation(Context context, JSONObject notificationInfo) {
        if (mLocationClient != null) {
            mLocationClient.enableBackgroundLocation(2001, NotificationUtil.buildNotification(context, notificationInfo));
        }
    }

    /**
     * removeNotification is passed unchanged to the SDK.
     */
    public void disableBackgroundLocation(boolean removeNotification) {
        if (mLocationClient != null) {
            mLocationClient.disableBackgroundLocation(removeNotification);
        }
    }

    /**
     * Returns null when no client exists.
     */
    public String getVersion() {
        if (mLocationClient != null) {
            return mLocationClient.getVersion();
        }
        return null;
    }


    /**
     * Runs for each fix the client reports and drops it when no callback is set. code carries the
     * SDK error code: 0 fills data with the fix fields, and any other value sends msg with the
     * SDK's error text instead.
     */
    @Override
    public void onLocationChanged(AMapLocation location) {
        if (location != null && mLocationCallback != null) {
            JSONObject result = new JSONObject();
            // 错误码
            result.put("code", location.getErrorCode());
            if (location.getErrorCode() == 0) {
                // 定位信息
                JSONObject locationInfo = new JSONObject();
                // 精度信息
                locationInfo.put("accuracy", location.getAccuracy());
                // 地址的adcode
                locationInfo.put("adCode", location.getAdCode());
                // 地址信息
                locationInfo.put("address", location.getAddress());
                // 获取当前海拔。单位：米。
                locationInfo.put("altitude", location.getAltitude());
                // 获取定位点的AOI信息
                locationInfo.put("aoiName", location.getAoiName());
                // 获取当前运动方向, 0~360, 正北为0度顺时针计算。
                locationInfo.put("bearing", location.getBearing());
                // 建筑物Id
                locationInfo.put("buildingId", location.getBuildingId());
                // 城市
                locationInfo.put("city", location.getCity());
                // 获取城市编码
                locationInfo.put("cityCode", location.getCityCode());
                // 获取当前定位点的室内外状态 0-未识别，1-室内，2-室外。
                locationInfo.put("conScenario", location.getConScenario());
                // 获取定位结果的坐标系类型
                locationInfo.put("coordType", location.getCoordType());
                // 国家
                locationInfo.put("country", location.getCountry());
                // 位置语义信息
                locationInfo.put("description", location.getDescription());
                // 区县
                locationInfo.put("district", location.getDistrict());
                // 获取楼层信息
                locationInfo.put("floor", location.getFloor());
                // 获取当前GPS数据状态信息。
                locationInfo.put("gpsAccuracyStatus", location.getGpsAccuracyStatus());
                // 纬度
                locationInfo.put("latitude", location.getLatitude());
                // 获取定位信息描述
                locationInfo.put("locationDetail", location.getLocationDetail());
                // 获取定位质量报告
                locationInfo.put("locationQualityReport", JSON.toJSON(location.getLocationQualityReport()));
                // 获取定位类型
                locationInfo.put("locationType", location.getLocationType());
                // 经度
                locationInfo.put("longitude", location.getLongitude());
                // 获取附近的兴趣点信息
                locationInfo.put("poiName", location.getPoiName());
                // 获取定位数据的提供者
                locationInfo.put("provider", location.getProvider());
                // 省
                locationInfo.put("province", location.getProvince());
                // 卫星数
                locationInfo.put("satellites", location.getSatellites());
                // 获取当前速度。
                locationInfo.put("speed", location.getSpeed());
                // 街道
                locationInfo.put("street", location.getStreet());
                // 门牌信息
                locationInfo.put("streetNum", location.getStreetNum());
                // 获取定位置信度
                locationInfo.put("trustedLevel", location.getTrustedLevel());
                // data is present only when code is 0, so JS must check code before reading it.
                result.put("data", locationInfo);
            } else {
                // 错误信息
                result.put("msg", location.getErrorInfo());
            }
            // invokeAndKeepAlive keeps the JS callback usable, so the same callback receives every
            // later fix.
            mLocationCallback.invokeAndKeepAlive(result);
        }
    }
}

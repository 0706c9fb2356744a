/*
 * Keeps one process-wide AMap geofence client, builds fences from JSON descriptions and supplies a
 * broadcast receiver for fence events. addGeoFence creates the client on first use, applies an
 * optional activateAction, and adds each entry of the geoFences array by its type. It then creates
 * the client's PendingIntent for the broadcast action, and registerReceiver listens for that same
 * action. The client lives across calls, so fences added by successive calls build up until
 * removeGeoFence clears them.
 */
package com.velrotor.amaptrack.loc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.fence.GeoFence;
import com.amap.api.fence.GeoFenceClient;
import com.amap.api.fence.GeoFenceListener;
import com.amap.api.location.DPoint;

import java.util.ArrayList;
import java.util.List;

public class AMapGeoFenceManager {

    /**
     * The same string goes to createPendingIntent and to the receiver's IntentFilter, and both
     * must match for fence broadcasts to reach onReceive.
     */
    public static final String GEOFENCE_BROADCAST_ACTION = "com.location.apis.geofencedemo.broadcast";

    /**
     * Created on the first addGeoFence call and never reset, so only the Context from that first
     * call is used to construct it.
     */
    private GeoFenceClient mGeoFenceClient = null;
    /**
     * Attached to the client once, at the moment addGeoFence creates it.
     */
    private GeoFenceListener fenceListener = new GeoFenceListener() {

        @Override
        public void onGeoFenceCreateFinished(List<GeoFence> geoFenceList, int errorCode, String customId) {
        }
    };
    // 声明BroadcastReceiver
    private BroadcastReceiver mGeoFenceReceiver = new BroadcastReceiver() {

        // The action check is needed because registerReceiver also subscribes to connectivity
        // changes. Only fence broadcasts carry the event, customId, fenceid and fence extras read
        // here.
        @Override
        public void onReceive(Context context, Intent intent) {
            // 接收广播
            if (GEOFENCE_BROADCAST_ACTION.equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                // A matching broadcast with no extras is ignored.
                if (bundle == null) {
                    return;
                }
                int status = bundle.getInt("event");
                String customId = bundle.getString("customId");
                String fenceId = bundle.getString("fenceid");
                GeoFence fence = bundle.getParcelable("fence");
            }
        }
    };

    private static AMapGeoFenceManager instance;

    private AMapGeoFenceManager() {
    }

    /**
     * Creates the singleton lazily and takes the lock only while it is still null.
     */
    public static AMapGeoFenceManager getInstance() {
        if (instance == null) {
            synchronized (AMapGeoFenceManager.class) {
                if (instance == null) {
                    instance = new AMapGeoFenceManager();
                }
            }
        }
        return instance;
    }

    /**
     * The client defaults apply only when the client is created. A later activateAction overrides
     * the earlier value on the same client. A null jsonObject still creates the client and still
     * creates the PendingIntent.
     */
    public void addGeoFence(Context context, JSONObject jsonObject) {
        if (mGeoFenceClient == null) {
            mGeoFenceClient = new GeoFenceClient(context);
            mGeoFenceClient.setGeoFenceListener(fenceListener);

            // This default stays in effect until some call supplies activateAction.
            mGeoFenceClient.setActivateAction(7);
        }

        if (jsonObject != null) {
            if (jsonObject.containsKey("activateAction")) {
                mGeoFenceClient.setActivateAction(jsonObject.getIntValue("activateAction"));
            }
            if (jsonObject.containsKey("geoFences")) {
                JSONArray geoFences = jsonObject.getJSONArray("geoFences");
                if (geoFences != null && geoFences.size() > 0) {
                    // Each entry goes through the private overload, which skips null entries and
                    // unknown types.
                    for (int i = 0; i < geoFences.size(); i++) {
                        addGeoFence(geoFences.getJSONObject(i));
                    }
                }
            }
        }

        // Runs on every call, after all fences in this call are added, so their events are
        // broadcast with GEOFENCE_BROADCAST_ACTION.
        mGeoFenceClient.createPendingIntent(GEOFENCE_BROADCAST_ACTION);
    }

    public void removeGeoFence() {
        if (mGeoFenceClient != null) {
            mGeoFenceClient.removeGeoFence();
        }
    }

    /**
     * The same receiver object is registered each time, so pair each call with unregisterReceiver
     * on the same context. Android throws IllegalArgumentException when a receiver that is not
     * registered is unregistered.
     */
    public void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(GEOFENCE_BROADCAST_ACTION);
        context.registerReceiver(mGeoFenceReceiver, filter);
    }

    public void unregisterReceiver(Context context) {
        context.unregisterReceiver(mGeoFenceReceiver);
    }

    /**
     * Dispatches on a case-insensitive type: nearby, keyword, district, round or polygon. A
     * missing or other type adds nothing. Missing numeric fields read as 0 through fastjson's
     * get*Value, and customId is passed to every variant. Example:
     * {"type":"ROUND","point":{"latitude":39.9,"longitude":116.4},"radius":500,"customId":"a"}
     * adds a circle of radius 500 around that point, tagged "a".
     */
    private void addGeoFence(JSONObject jsonObject) {
        if (jsonObject == null || mGeoFenceClient == null) {
            return;
        }
        String type = jsonObject.getString("type");
        String customId = jsonObject.getString("customId");
        if ("nearby".equalsIgnoreCase(type)) { // 周边围栏
            String keyword = jsonObject.getString("keyword");
            String poiType = jsonObject.getString("poiType");
            String city = jsonObject.getString("city");
            int size = jsonObject.getIntValue("size");
            mGeoFenceClient.addGeoFence(keyword, poiType, city, size, customId);
        } else if ("keyword".equalsIgnoreCase(type)) { // 关键字围栏
            String keyword = jsonObject.getString("keyword");
            String poiType = jsonObject.getString("poiType");
            int size = jsonObject.getIntValue("size");
            DPoint centerPoint = convertToDPoint(jsonObject.getJSONObject("point"));
            float aroundRadius = jsonObject.getFloatValue("radius");
            mGeoFenceClient.addGeoFence(keyword, poiType, centerPoint, aroundRadius, size, customId);
        } else if ("district".equalsIgnoreCase(type)) { // 行政规划围栏
            String keyword = jsonObject.getString("keyword");
            mGeoFenceClient.addGeoFence(keyword, customId);
        } else if ("round".equalsIgnoreCase(type)) { // 围绕某一中心点来添加圆形地理围栏
            DPoint centerPoint = convertToDPoint(jsonObject.getJSONObject("point"));
            float aroundRadius = jsonObject.getFloatValue("radius");
            mGeoFenceClient.addGeoFence(centerPoint, aroundRadius, customId);
        } else if ("polygon".equalsIgnoreCase(type)) { // 多边形
            List<DPoint> pointList = convertToDPoints(jsonObject.getJSONArray("points"));
            mGeoFenceClient.addGeoFence(pointList, customId);
        }
    }

    /**
     * Returns an empty list for a null or empty array. Each element goes through convertToDPoint,
     * so a null element becomes a default DPoint rather than being skipped.
     */
    private List<DPoint> convertToDPoints(JSONArray pointArray) {
        List<DPoint> pointList = new ArrayList<>();
        if (pointArray != null && pointArray.size() > 0) {
            for (int i = 0; i < pointArray.size(); i++) {
                pointList.add(convertToDPoint(pointArray.getJSONObject(i)));
            }
        }
        return pointList;
    }

    /**
     * A null point yields a DPoint left at its constructor defaults. A present point with a
     * missing key gets 0 for that coordinate through getDoubleValue.
     */
    private DPoint convertToDPoint(JSONObject point) {
        DPoint dPoint = new DPoint();
        if (point != null) {
            dPoint.setLatitude(point.getDoubleValue("latitude"));
            dPoint.setLongitude(point.getDoubleValue("longitude"));
        }
        return dPoint;
    }
}

/*
 * Records, in order, each result a module sends through either invoke or invokeAndKeepAlive, so
 * tests can count the calls and read their fields.
 */
package com.velrotor.amaptrack;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/** Keeps what a module hands its JS callback. */
class RecordingCallback implements UniJSCallback {
    final List<JSONObject> results = new ArrayList<>();

    @Override
    public void invoke(Object data) {
        results.add((JSONObject) data);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        results.add((JSONObject) data);
    }
}

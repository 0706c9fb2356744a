package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app host SDK, which no registry serves: a JS callback. After invoke the
 * host drops it; invokeAndKeepAlive keeps it for later calls.
 */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}

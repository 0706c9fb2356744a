package io.dcloud.feature.uniapp;

import android.app.Application;

/**
 * Stand-in for the uni-app host SDK, which no registry serves: the hook that the host calls on
 * the Application when it loads the plugin.
 */
public interface UniAppHookProxy {
    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}

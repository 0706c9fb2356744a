package io.dcloud.feature.uniapp;

import android.content.Context;

/**
 * Stand-in for the uni-app host SDK, which no registry serves: the page instance that the host
 * hands each module.
 */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}

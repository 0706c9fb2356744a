package io.dcloud.feature.uniapp;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the uni-app host SDK, which no registry serves: keeps each JS module name's class
 * so that the host can create the module when a page first calls it.
 */
public class UniSDKEngine {
    private static final Map<String, Class<?>> modules = new HashMap<>();

    public static void registerUniModule(String name, Class<?> moduleClass) {
        modules.put(name, moduleClass);
    }

    /** The class registered under name, or null. */
    public static Class<?> getUniModule(String name) {
        return modules.get(name);
    }
}

/*
 * Snapshots system properties and environment variables into one shared map when the class loads.
 */
package com.telbetix.kokos.sdk.variable;

import java.util.HashMap;
import java.util.Map;

public class EnvironmentVariables {
    public final static Map<String, String> value = new HashMap<>();

    static {
        System.getProperties().forEach((k, v) -> {
            value.put(k.toString(), v.toString());
        });
        // Runs last, so environment values replace properties with equal keys.
        value.putAll(System.getenv());
    }
}

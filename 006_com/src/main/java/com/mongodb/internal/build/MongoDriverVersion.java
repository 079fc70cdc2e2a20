package com.mongodb.internal.build;

/**
 * A final class containing driver build information and exposing it as constants.
 *
 */
public final class MongoDriverVersion {
    /**
     * The name of the driver.
     */
    public static final String NAME = "mongo-java-driver";
    /**
     * The version of the driver.
     */
    public static final String VERSION = "5.4.0";

    /**
     * The constructor is private because the class only holds constants and is never instantiated.
     */
    private MongoDriverVersion() {
    }
}

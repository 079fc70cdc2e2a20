/*
 * When the class is loaded, copies the bundled logback.xml into the config directory if no copy
 * exists there yet. It then points logback at that file through a system property. An I/O failure
 * is only logged as a warning, and the property is then not set.
 */
package com.telbetix.jardis.core;

import java.io.IOException;
import java.nio.file.Files;

import org.slf4j.LoggerFactory;

public class JardisSetup {

    /**
     * If the config directory does not exist yet, Files.copy throws, and the static block turns
     * that into a warning.
     */
    private static void setupLogger() throws IOException {
        if (!Files.exists(JardisConsts.LOGGER_CONFIG_PATH))
            Files.copy(JardisUtils.class.getResourceAsStream("/logback.xml"), JardisConsts.LOGGER_CONFIG_PATH);
        System.setProperty("logback.configurationFile", JardisConsts.LOGGER_CONFIG_PATH.toString());
    }

    static {
        try {
            setupLogger();
        } catch (IOException e) {
            LoggerFactory.getLogger(JardisSetup.class).warn("Cannot setup logger to " + JardisConsts.LOGGER_CONFIG_PATH, e);
        }
    }

}

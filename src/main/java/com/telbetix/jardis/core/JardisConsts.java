/*
 * Fixed paths under the user's home for the configuration directory and the logging config file,
 * plus the mapping from a language id to its path string.
 */
package com.telbetix.jardis.core;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Function;

public class JardisConsts {

    /**
     * JardisUtils creates this directory when it is first loaded.
     */
    public final static Path CONFIG_DIR = Paths.get(System.getProperty("user.home"), ".jardis", "conf");

    public final static Path LOGGER_CONFIG_PATH = CONFIG_DIR.resolve("logback.xml");

    public enum LanguageId {
        RPG("rpg");

        final String path;

        LanguageId(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }

    /**
     * Default lookup held by every new JardisSession; a session may replace it.
     */
    public final static Function<JardisConsts.LanguageId, String> PATH_BY_LANGUAGE_ID = LanguageId::getPath;

}

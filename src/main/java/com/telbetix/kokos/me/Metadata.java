/*
 * Reads project version and revision once, in a static initializer, from a classpath properties
 * resource; any read failure makes class initialization fail.
 */
package com.telbetix.kokos.me;

import java.io.InputStream;
import java.util.Properties;

public class Metadata {

    public static final String VERSION;
    public static final String REVISION;

    static {
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("META-INF/com.telbetix.kokos.me-version.properties")) {
            Properties props = new Properties();
            // A missing resource leaves props empty, so both fields fall back to empty strings.
            if (in != null) {
                props.load(in);
            }
            VERSION = props.getProperty("Me-Rpgle-TelbetixERP-Project-Version", "");
            REVISION = props.getProperty("Me-Rpgle-TelbetixERP-Revision-Id", "");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

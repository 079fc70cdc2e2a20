/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

public class JarikoVersion {
    private final String version;
    private final String revision;

    public JarikoVersion(String version, String revision) {
        this.version = version;
        this.revision = revision;
    }

    public String getVersion() {
        return version;
    }

    public String getRevision() {
        return revision;
    }
}

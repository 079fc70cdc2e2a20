/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.parsing.facade;

import java.util.Objects;

/** A copy member: [LIBRARY/]FILE,MEMBER. */
public class CopyId {
    private final String library;
    private final String file;
    private final String member;

    public CopyId(String library, String file, String member) {
        this.library = library;
        this.file = file;
        this.member = member;
    }

    public String getLibrary() {
        return library;
    }

    public String getFile() {
        return file;
    }

    public String getMember() {
        return member;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CopyId that && Objects.equals(toString(), that.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return (library == null ? "" : library + "/") + file + "," + member;
    }
}

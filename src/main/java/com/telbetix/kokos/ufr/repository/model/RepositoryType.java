package com.telbetix.kokos.ufr.repository.model;

import java.util.Locale;

/**
 * The kinds of J9 repository, the P of a "J9" object. SHARE: a shared folder of the file service.
 */
public enum RepositoryType {
    SHARE;

    /** The type of a name in any case; an unknown name throws IllegalArgumentException. */
    public static RepositoryType fromString(String name) {
        // Surrounding spaces are ignored, so " share " gives SHARE; a null name throws
        // NullPointerException.
        return valueOf(name.trim().toUpperCase(Locale.ROOT));
    }
}

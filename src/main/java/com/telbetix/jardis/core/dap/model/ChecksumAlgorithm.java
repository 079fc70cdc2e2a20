package com.telbetix.jardis.core.dap.model;

/**
 * Supported checksum algorithms.
 */
public enum ChecksumAlgorithm {
    /**
     * Constant names are used as written, including lower-case timestamp. Renaming any of them
     * changes its name() text.
     */
    MD5,
    SHA1,
    SHA256,
    timestamp
}

/*
 * Enumerates three presentation hints: normal, emphasize and deemphasize.
 */
package com.telbetix.jardis.core.dap.model;

public enum PresentationHint {
    /** Normal */
    normal,
    /** emphasize */
    emphasize,
    /** deemphasize */
    deemphasize
}

package com.telbetix.kokos.pdi.utils;

import com.telbetix.kokos.pdi.caller.AbstractPDICaller;

/**
 * Determines which Caller class to use when calling a PDI job
 * The PDI_ENGINE environment variable selects the type of PDI caller to use ("PENTAHO" / "HOP")
 */
public class PDIUtils {

    /**
     * Matching is case-insensitive, so "pentaho" or "Pentaho" also selects Pentaho; an unset
     * variable or any other value, including "HOP", yields HOP.
     */
    public static AbstractPDICaller.PdiType getPDICallerType() {
        // if the environment variable PDI_ENGINE is present, check which type of PDI caller to use
        if ("PENTAHO".equalsIgnoreCase(System.getenv("PDI_ENGINE"))) {
            return AbstractPDICaller.PdiType.PENTAHO;
        }
        // Apache Hop is used by default
        return AbstractPDICaller.PdiType.HOP;
    }
}

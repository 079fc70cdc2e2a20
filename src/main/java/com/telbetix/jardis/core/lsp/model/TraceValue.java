/*
 * Three lowercase constants whose names Gson uses directly as string values.
 */
package com.telbetix.jardis.core.lsp.model;

public enum TraceValue {
    off, message, verbose;
}

package com.telbetix.jardis.core.dap.model;

/**
 * A column of the modules view; no module is reported by this adapter.
 */
public class ColumnDescriptor {
}

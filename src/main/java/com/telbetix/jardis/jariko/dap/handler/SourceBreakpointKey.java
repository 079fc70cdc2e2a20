package com.telbetix.jardis.jariko.dap.handler;

import com.telbetix.rpgparser.parsing.facade.SourceReferenceType;

/**
 * Breakpoints are kept by program or copy name.
 */
record SourceBreakpointKey(SourceReferenceType type, String name) {
}

/*
 * Body of the stackTrace answer. getStackFrames returns the field's own list, so callers add
 * frames to it directly.
 */
package com.telbetix.jardis.core.dap.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of the stackTrace response.
 */
public class StackTraceResponseBody {
    private List<StackFrame> stackFrames = new ArrayList<>();

    public List<StackFrame> getStackFrames() {
        return stackFrames;
    }
}

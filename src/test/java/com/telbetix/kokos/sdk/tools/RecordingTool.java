package com.telbetix.kokos.sdk.tools;

import java.util.ArrayList;
import java.util.List;

/**
 * A tool for SDKToolServiceTest: record keeps the values EXE.TOOL passes it.
 */
public class RecordingTool extends DataToolManager {

    /**
     * Static, so a test can read what any instance recorded. Tests clear it around their checks.
     */
    public static final List<Object> RECEIVED = new ArrayList<>();

    public void record(String text, Integer number, Boolean flag) {
        RECEIVED.addAll(List.of(text, number, flag));
    }
}

package com.telbetix.kokos.sdk.tools;

import com.telbetix.kokos.sdk.tools.annotations.SdkTool;

/**
 * Implements the Audit tool.
 */
@SdkTool(
        name = "Audit",
        description = "Audit tool enables write and read operation of audits (a text that describes about an event result)." +
                "Data are stored in a Mongo database under a collection named \"audit\"; the event object is saved along with the current date."
)
public class AuditDataToolManager extends DataToolManager {
}

package com.telbetix.kokos.sdk.events.tools;

import com.telbetix.kokos.sdk.events.EventUtils;
import com.telbetix.kokos.sdk.events.model.TelbetixBusinessEvent;
import com.telbetix.kokos.sdk.tools.DataToolManager;
import com.telbetix.kokos.sdk.tools.annotations.SdkTool;
import com.telbetix.kokos.sdk.tools.annotations.SdkToolMethod;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * Exposes business-event submission as the "Event" tool; the work is delegated to EventUtils.
 */
@SdkTool(name = "Event", description = "Handles business events.")
public abstract class EventDataToolManager extends DataToolManager {

    /**
     * The param type names the event class by its fully qualified name, so it must follow any
     * rename or move of TelbetixBusinessEvent.
     */
    @SdkToolMethod(
            description = "Submits a business event.",
            params = @SdkToolMethod.Param(
                    name = "event",
                    description = "The event that should be submitted.",
                    type = "com.telbetix.kokos.sdk.events.model.TelbetixBusinessEvent"
            )
    )
    public static void submitBusinessEvent(TelbetixBusinessEvent event) throws IOException, TimeoutException {
        EventUtils.submitBusinessEvent(event);
    }
}

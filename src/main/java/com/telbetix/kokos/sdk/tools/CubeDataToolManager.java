/*
 * An empty DataToolManager subclass whose SdkTool annotation names the Cube tool and describes its
 * caching behaviour.
 */
package com.telbetix.kokos.sdk.tools;

import com.telbetix.kokos.sdk.tools.annotations.SdkTool;

@SdkTool(
    name = "Cube",
    description = "Tool to define, query, and cache Kokos Cubes from annotated DSL classes. Transparently manages caching (Redis when available, otherwise in-memory) to speed up responses."
)
public class CubeDataToolManager extends DataToolManager {
}

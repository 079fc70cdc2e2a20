/*
 * Chooses which printer to use from the coreResponse flag: the core printer when it is true,
 * otherwise the base TelbetixDataStructurePrinter. A null Boolean throws a NullPointerException
 * when it is unboxed in either factory method.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.ExecutionContext;

public class TelbetixDataStructurePrinterManager {

    public static TelbetixDataStructurePrinter createPrinter(Boolean coreResponse){
        return coreResponse ? new TelbetixDataStructureCorePrinter() : new TelbetixDataStructurePrinter();
    }

    /**
     * The printer takes the context's language and debug flag.
     */
    public static TelbetixDataStructurePrinter createPrinter(Boolean coreResponse, ExecutionContext context){
        return coreResponse ? new TelbetixDataStructureCorePrinter(context) : new TelbetixDataStructurePrinter(context);
    }
}

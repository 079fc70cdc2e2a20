package com.telbetix.kokos.sdk.util;

public class TelbetixDataStructurePrinterManager {

    /**
     * coreResponse is unboxed, so passing null throws NullPointerException.
     */
    public static TelbetixDataStructurePrinter createPrinter(Boolean coreResponse){
        return coreResponse ? new TelbetixDataStructureCorePrinter() : new TelbetixDataStructurePrinter();
    }
}

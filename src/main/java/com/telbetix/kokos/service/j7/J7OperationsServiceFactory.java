/*
 * Supplies one shared J7OperationsService, built on the first get() call through a nested holder
 * class whose class initialization the JVM runs once; building it also scans and registers every
 * transformation rule.
 */
package com.telbetix.kokos.service.j7;

import com.telbetix.kokos.service.j7.rules.J7TransformationRegistry;

/**
 * Factory for J7 Operations Service.
 */
public class J7OperationsServiceFactory {

    private static class Holder {
        private static final J7OperationsService INSTANCE = createAndInit();

        private static J7OperationsService createAndInit() {
            System.out.println("Initializing J7 Operations Service...");
            J7OperationsService service = new J7OperationsService();
            J7TransformationRegistry.autoRegisterAll();
            System.out.println("J7 Operations Service initialized.");
            return service;
        }
    }

    /**
     * Has no body, so calling it does not load Holder or build the service.
     */
    public static void initialize() {
    }

    public static J7OperationsService get() {
        return Holder.INSTANCE;
    }

    /**
     * Concrete implementation of the J7 Operations Service.
     */
    public static class J7OperationsService extends AbstractJ7OperationsService {
    }
}

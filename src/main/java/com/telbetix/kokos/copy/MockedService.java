/*
 * Base class whose constructor logs one warning through the given logger that the program is only
 * mocked.
 */
package com.telbetix.kokos.copy;

import org.slf4j.Logger;

public abstract class MockedService {
    public MockedService(Logger logger) {
        logger.warn("This program is mocked and not implemented correctly. ");
    }
}

package com.telbetix.kokos.copy.g00;

import com.telbetix.kokos.copy.MockedService;

import org.slf4j.Logger;

/**
 * Mocked G00: no data area is kept, so every read gives a blank content.
 */
public class G00Impl extends MockedService implements G00 {
    /**
     * Kept here as well as handed to MockedService, since getMockedDaRe logs each read through it.
     */
    private final Logger logger;

    public G00Impl(Logger logger) {
        super(logger);
        this.logger = logger;
    }

    @Override
    public String getMockedDaRe(String function, String method, String dataArea) {
        logger.debug("G00 {} {} of data area '{}': blank", function, method, dataArea);
        return "";
    }
}

package com.telbetix.kokos.copy.cri;

import com.telbetix.kokos.copy.MockedService;

import org.slf4j.Logger;

/**
 * Mocked CRI: the calls leave the parameters as they are.
 */
public class CRIImpl extends MockedService implements CRI {
    /**
     * Kept here as well as in MockedService so the calls can be logged.
     */
    private final Logger logger;

    public CRIImpl(Logger logger) {
        super(logger);
        this.logger = logger;
    }

    @Override
    public void cri0Stub() {
        // Only logs at debug level; no state changes.
        logger.debug("CRI0 called");
    }

    @Override
    public void cri1Stub() {
        logger.debug("CRI1 called");
    }
}

/*
 * Mocked G91 with no routines of its own; only the logger goes to MockedService.
 */
package com.telbetix.kokos.copy.g91;

import com.telbetix.kokos.copy.MockedService;

import org.slf4j.Logger;

/**
 * Mocked G91.
 */
public class G91Impl extends MockedService implements G91 {

    public G91Impl(Logger logger) {
        super(logger);
    }
}

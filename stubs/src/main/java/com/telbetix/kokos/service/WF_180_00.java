/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the platform's workflow service WF_180_00, which MU_250_00 calls: STR.WF starts the workflow that
 * its INPUT describes (Workflow(name) and its variables) and PUB.EV publishes the event of its INPUT (Name, Key);
 * here each one is written to the log.
 */
public class WF_180_00 extends KokosService {

    private static final Logger LOGGER = LoggerFactory.getLogger(WF_180_00.class);

    @ServiceMethod("STR.WF")
    public void startWorkflow(Fun fun, ExecutionContext context) {
        LOGGER.info("Workflow started: {}", fun.getINPUT());
    }

    @ServiceMethod("PUB.EV")
    public void publishEvent(Fun fun, ExecutionContext context) {
        LOGGER.info("Event published: {}", fun.getINPUT());
    }
}

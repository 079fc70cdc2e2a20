package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in, in tests, for the platform's workflow service that MU_250_00 calls: STR.WF starts a
 * workflow and PUB.EV publishes an event; each call is kept as "FUNCTION INPUT".
 */
public class WF_180_00 extends KokosService {

    public static final List<String> CALLS = new CopyOnWriteArrayList<>();

    @ServiceMethod("STR.WF")
    public void startWorkflow(Fun fun, ExecutionContext context) {
        CALLS.add("STR.WF " + fun.getINPUT());
    }

    @ServiceMethod("PUB.EV")
    public void publishEvent(Fun fun, ExecutionContext context) {
        CALLS.add("PUB.EV " + fun.getINPUT());
    }
}

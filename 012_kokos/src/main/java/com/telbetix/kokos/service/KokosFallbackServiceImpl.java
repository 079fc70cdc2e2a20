package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.caller.KokosFallbackService;
import com.telbetix.kokos.sdk.rpgle.caller.RpgleServiceCaller;

public class KokosFallbackServiceImpl extends KokosFallbackService {

    @Override
    public void execute(Fun fun, ExecutionContext context) throws Exception {
        // Dispatches every fun straight to RPGLE, with no Java lookup and no timeout.
        RpgleServiceCaller caller = new RpgleServiceCaller(programCaller);
        caller.dispatch(fun);
    }
}

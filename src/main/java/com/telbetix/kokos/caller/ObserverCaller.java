package com.telbetix.kokos.caller;

import com.telbetix.kokos.sdk.caller.MicroExecutorBatchServiceCaller;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ApiVersion;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.io.OutputStream;
import java.util.Map;

public class ObserverCaller {

    private final MicroExecutorBatchServiceCaller serviceCaller = new MicroExecutorBatchServiceCaller(ApiVersion.V2);

    public ObserverCaller() {}

    // Method to dispatch the Fun to the correct observer service
    public void dispatch(Fun fun, ExecutionContext executionContext, OutputStream stream) throws Exception {
        Map<String, ?> serviceMap = executionContext.getApp().getRegistry().getServices();
        // The registry maps the fun's service name to an observer service; a missing entry gives
        // null, which is passed on to the V2 caller unchanged, and a non-String value fails the
        // cast here.
        String outputService = (String) serviceMap.get(fun.getService());

        // Use the specific service to handle the observer task
        serviceCaller.dispatch(outputService, fun, executionContext, stream);
    }
}

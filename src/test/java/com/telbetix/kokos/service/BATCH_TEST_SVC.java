package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The FUN the batch tests schedule: RUN keeps, by its object 1 code, the batch job id it ran under.
 */
public class BATCH_TEST_SVC extends KokosService {

    /**
     * Static and concurrent because the FUN runs on scheduler threads while a test polls from its
     * own. Entries stay for the whole test run.
     */
    public static final Map<String, String> RUNS = new ConcurrentHashMap<>();

    @ServiceMethod("RUN")
    public void run(Fun fun, ExecutionContext context) {
        RUNS.put(fun.getObj1().getK(), String.valueOf(context.getBatchContext().getBatchJobId()));
    }
}

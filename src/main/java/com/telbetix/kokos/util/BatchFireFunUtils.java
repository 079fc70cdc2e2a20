package com.telbetix.kokos.util;

import com.telbetix.kokos.sdk.caller.CallerUtils;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.util.RegexManager;

/**
 * Helpers of the scheduled FUNs: the name a FUN is scheduled under, the ENTRY of its INPUT, the
 * context it runs in and the batch id it is tracked with.
 */
public final class BatchFireFunUtils {

    private BatchFireFunUtils() {
    }

    /** The service and function of the FUN, e.g. "KS_194_04B.LST.GPE". */
    public static String getFunName(String fun) {
        // The string is parsed before the name is built, so parsing failures surface here.
        return getFunName(Fun.fromString(fun));
    }

    public static String getFunName(Fun fun) {
        // A null or empty function gives the service alone, with no trailing dot: "KS_194_04B".
        return fun.getFunction() == null || fun.getFunction().isEmpty()
                ? fun.getService()
                : fun.getService() + "." + fun.getFunction();
    }

    /** The ENTRY(...) of the FUN's INPUT, or null. */
    public static String getFunEntry(String fun) {
        String input = Fun.fromString(fun).getINPUT();
        // A FUN with no INPUT gives null before any pattern is applied.
        return input == null ? null : RegexManager.getValueOfSpecificKeyValueBetweenBrackets(input, "ENTRY");
    }

    /** Marks the context as a batch execution with the given id, keeping its scheduled job id. */
    public static void addBatchToExecutionContext(ExecutionContext executionContext, String batchId) {
        // getBatchContext() must be non-null; only the batch job id is written.
        executionContext.getBatchContext().setBatchJobId(batchId);
    }

    /** A context for the user in the app (env) of this micro executor's apps. */
    public static ExecutionContext buildExecutionContext(String user, String env) {
        // The apps are read from the configuration singleton on every call.
        return CallerUtils.buildExecutionContext(user, env, MicroExecutorBaseConfiguration.getInstance().getApps());
    }
}

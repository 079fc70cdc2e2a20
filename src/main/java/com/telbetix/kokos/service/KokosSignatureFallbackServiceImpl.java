/*
 * Runs a FUN as a Java service when a class named after its service exists in the configured
 * package, and otherwise hands it to the RPGLE program of that name. Both paths share one
 * ProgramCaller built from the FUN, the context and the inherited out and printer. They also share
 * one span and one timeout, chosen by whether the context is a batch run, and the work runs inside
 * TimedExecutor.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosFallbackService;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.caller.TimedExecutor;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.caller.ProgramCaller;
import com.telbetix.kokos.sdk.rpgle.caller.RpgleServiceCaller;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;
import com.telbetix.kokos.sdk.util.batch.BatchUtils;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KokosSignatureFallbackServiceImpl extends KokosFallbackService {

    public final static Logger LOGGER = LoggerFactory.getLogger(KokosSignatureFallbackServiceImpl.class.getName());

    public static final String DEFAULT_SERVICES_PACKAGE = "com.telbetix.kokos.service";

    /**
     * Package searched for service classes. changeServicePackage replaces it for later execute
     * calls on this instance.
     */
    private String servicePackage = DEFAULT_SERVICES_PACKAGE;

    public void execute(Fun fun, ExecutionContext context) throws Exception {
        ProgramCaller programCaller = new ProgramCaller(fun, context, out, printer, null);

        int timeout;
        // Batch contexts use the batch timeout from the shared configuration, and all others use
        // the ordinary FUN timeout.
        if (BatchUtils.isBatch(programCaller.getExecutionContext()))
        {
            timeout = MicroExecutorBaseConfiguration.getInstance().getFunBatchExecutionTimeout();
        }
        else
        {
            timeout = MicroExecutorBaseConfiguration.getInstance().getFunExecutionTimeout();
        }
        try(TelbetixSpan executeServiceSpan = new TelbetixSpan()) {
            try {
                // With the default package, a service named X loads com.telbetix.kokos.service.X.
                // Only a missing class leads to the RPGLE branch. A class that lacks a public
                // execute(Fun, ProgramCaller) or an accessible no-argument constructor makes this
                // method throw.
                Class<KokosService> serviceClass = (Class<KokosService>) Class.forName(servicePackage + "." + fun.getService());
                executeServiceSpan.startSpan("Execute Java Service");
                Method method = serviceClass.getMethod("execute", Fun.class, ProgramCaller.class);
                Object instance = serviceClass.getDeclaredConstructor().newInstance();
                TimedExecutor.execute(() -> {
                    try {
                        // Reflection wraps exceptions thrown by the service, and they are
                        // rewrapped as unchecked so the lambda may throw them.
                        method.invoke(instance, fun, programCaller);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }, timeout);
            } catch (ClassNotFoundException e) {
                executeServiceSpan.startSpan("Execute Rpgle Service");
                RpgleServiceCaller caller = new RpgleServiceCaller(programCaller);
                TimedExecutor.execute(() -> {
                    try {
                        caller.dispatch(fun);
                    } catch (Exception _e) {
                        throw new RuntimeException(_e);
                    }
                }, timeout);
            }
        }
    }

    public void changeServicePackage(String servicePackage) {
        this.servicePackage = servicePackage;
    }
}

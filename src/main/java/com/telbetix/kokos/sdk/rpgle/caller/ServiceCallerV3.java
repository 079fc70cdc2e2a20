/*
 * Does the same signature selection as ServiceCaller, but wraps the chosen execute call in a
 * ScopedAction. The service can then run inside the ConnectionProvider scope named after the
 * calling user's app, so its database access uses that app's pools.
 */
package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.dbnative.ConnectionProvider;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;

import java.io.OutputStream;
import java.lang.reflect.Method;

public class ServiceCallerV3 extends com.telbetix.kokos.sdk.caller.ServiceCallerV3 {

    @Override
    protected void executeService(Class<? extends com.telbetix.kokos.sdk.caller.KokosService> serviceClass, Fun fun, ExecutionContext context, OutputStream out, TelbetixDataStructurePrinter printer)
            throws Exception {

        // Here we create a ProgramCaller. We have to manage the most compatibility
        // possible
        ProgramCaller programCaller = new ProgramCaller(fun, context, out, null, printer);
        Method method = null;
        try {
            method = serviceClass.getMethod("execute", Fun.class, ProgramCaller.class);
        } catch (NoSuchMethodException nsme) {
            method = serviceClass.getMethod("execute", Fun.class, ExecutionContext.class, OutputStream.class, TelbetixDataStructurePrinter.class);
        }
        // A new service instance is made for each call, before any scope is opened.
        Object service = serviceClass.getDeclaredConstructor().newInstance();
        // The lambda needs an effectively final variable, and method is reassigned in the catch.
        Method chosen = method;
        // As ServiceCaller does, the service runs in the DB connection scope of the app of the call.
        ConnectionProvider.ScopedAction call = () -> {
            if (chosen.getParameterCount() == 2) {
                chosen.invoke(service, fun, programCaller);
            } else {
                chosen.invoke(service, fun, context, out, printer);
            }
        };
        String app = context.getUser().getApp();
        // The call runs without a scope when the pools were never configured or the user has no
        // app. Otherwise the plain app id names the scope, not its -user alias.
        if (ConnectionProvider.INSTANCE.isConfigured() && app != null && !app.isBlank()) {
            ConnectionProvider.INSTANCE.withScope(app, call);
        } else {
            call.run();
        }
    }

}

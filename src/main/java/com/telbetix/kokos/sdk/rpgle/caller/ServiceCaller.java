package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.dbnative.ConnectionProvider;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;

import java.io.OutputStream;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service caller that runs each service within the DB connection scope of its app.
 */

public class ServiceCaller extends com.telbetix.kokos.sdk.caller.ServiceCaller {
  private static final Logger LOGGER = LoggerFactory.getLogger(ServiceCaller.class);

  public static final String DEFAULT_APP = "default";

  /**
   * Wraps {@link #invokeService} within a DB connection scope
   * identified by the App key from the incoming {@link ExecutionContext}.
   * <p>
   * If the {@link ConnectionProvider} is not configured,
   * the service is invoked directly without scope overhead.
   * if no app key is present in the ExecutionContext,
   * falls back to {@link #DEFAULT_APP}.
   * </p>
   */
  @Override
  protected void executeService(Class<? extends KokosService> serviceClass,
                                Fun fun,
                                ExecutionContext context,
                                OutputStream out,
                                TelbetixDataStructurePrinter printer) throws Exception {
    // Without a configured provider there is no scope to enter, so the service runs directly.
    if (!ConnectionProvider.INSTANCE.isConfigured()) {
      LOGGER.warn("ConnectionProvider not configured — running without connection scope");
      invokeService(serviceClass, fun, context, out, printer);
      return;
    }
    String app = context.getUser().getApp();
    // A blank app key is treated like a missing one.
    if (app == null || app.isBlank()) {
      LOGGER.warn("ExecutionContext carries no app key — falling back to app '{}'", DEFAULT_APP);
      app = DEFAULT_APP;
    }
    String resolvedApp = app; // effectively-final for lambda capture
    // The service runs inside the scope for this app, so DB access during the call resolves to
    // that app's connections.
    ConnectionProvider.INSTANCE.withScope(resolvedApp,
      () -> invokeService(serviceClass, fun, context, out, printer));
  }

  /**
   * Instantiates the service and invokes its execute method,
   * preferring the (Fun, ProgramCaller) signature over
   * (Fun, ExecutionContext, OutputStream, TelbetixDataStructurePrinter).
   */
  private void invokeService(Class<? extends KokosService> serviceClass,
                              Fun fun,
                              ExecutionContext context,
                              OutputStream out,
                              TelbetixDataStructurePrinter printer) throws Exception {
    // Built for every call, even when the service uses the four-argument signature and never
    // receives it.
    ProgramCaller programCaller = new ProgramCaller(fun, context, out, null, printer);
    Method method;
    try {
      // The two-argument signature wins when a class declares both.
      method = serviceClass.getMethod("execute", Fun.class, ProgramCaller.class);
    } catch (NoSuchMethodException e) {
      // If neither signature exists, this NoSuchMethodException propagates to the caller.
      method = serviceClass.getMethod("execute", Fun.class, ExecutionContext.class, OutputStream.class, TelbetixDataStructurePrinter.class);
    }
    // Service classes need a public no-arg constructor; a new instance is made per call.
    Object instance = serviceClass.getDeclaredConstructor().newInstance();
    // The parameter count tells which of the two signatures was found.
    if (method.getParameterCount() == 2) {
        method.invoke(instance, fun, programCaller);
    } else {
        method.invoke(instance, fun, context, out, printer);
    }
  }

}

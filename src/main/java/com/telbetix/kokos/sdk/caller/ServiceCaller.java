/*
 * Routes a Fun to whatever handles it and writes the response to an output stream through a
 * TelbetixDataStructurePrinter. Every public dispatch variant funnels into one private dispatch,
 * which resolves aliases, picks a handler from the registry, and runs an authorization check
 * before handleFun does the work. handleFun either forwards the Fun to another micro executor or
 * loads a KokosService class by reflection and runs its execute method, both under a timeout. The
 * authorization check reuses handleFun with an in-memory buffer, and the mutable servicePackage is
 * shared by class lookup, the fallback service and prefix stripping.
 */
package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunCatalogue;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.Registry;
import com.telbetix.kokos.sdk.model.data.TelbetixFeedback;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;
import com.telbetix.kokos.sdk.util.ExceptionUtils;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinterManager;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;
import com.telbetix.kokos.sdk.util.batch.BatchUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceCaller implements IServiceCaller {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceCaller.class.getName());
    public static final String DEFAULT_SERVICES_PACKAGE = "com.telbetix.kokos.service";
    public static final String KOKOS_PROXY_SERVICE = "KokosFallbackServiceImpl";
    /**
     * Turns bare service names into class names, locates the fallback service, and is stripped
     * from qualified names before the authorization lookup; changeServicePackage replaces it for
     * later calls on this instance.
     */
    private String servicePackage = DEFAULT_SERVICES_PACKAGE;

    @Override
    public void dispatch(
            Fun fun,
            ExecutionContext context,
            OutputStream out,
            boolean coreResponse
    ) throws Exception {
        // With no timeout passed, handleFun falls back to the configured batch or regular Fun
        // timeout.
        dispatch(fun, context, out, false, coreResponse, null);
    }

    @Override
    public void dispatchWithTimeout(
            Fun fun,
            ExecutionContext context,
            OutputStream out,
            boolean coreResponse,
            Integer timeout
    ) throws Exception {
        dispatch(fun, context, out, false, coreResponse, timeout);
    }

    @Override
    public void dispatchAsync(
            Fun fun,
            ExecutionContext context,
            OutputStream out,
            boolean coreResponse
    ) throws Exception {
        // The async flag changes anything only when the handler is another micro executor, where
        // it selects the batch caller.
        dispatch(fun, context, out, true, coreResponse, null);
    }

    @Override
    public void changeServicePackage(String servicePackage) {
        this.servicePackage = servicePackage;
    }

    private void dispatch(
            Fun fun,
            ExecutionContext context,
            OutputStream out,
            Boolean async,
            Boolean coreResponse,
            Integer timeout
    ) throws Exception {
        // One printer per call, shaped by coreResponse and the context; every output path below,
        // the authorization refusal included, writes through it.
        TelbetixDataStructurePrinter printer = TelbetixDataStructurePrinterManager.createPrinter(coreResponse, context);
        String handler = null;

        try (TelbetixSpan span = new TelbetixSpan()) {
            span.startSpan("Get Handler from Registry");

            Registry registry = context.getApp().getRegistry();

            // containsKey rather than a null check on get, so an alias present with a null target
            // is reported as an error instead of falling through to the unaliased name.
            if (registry.getAliases().containsKey(fun.getService())) {
                String serviceName = registry.getAliases().get(fun.getService());

                if (serviceName == null) {
                    throw new Exception("Mapping between alias (" + fun.getService() + ") and service not exist");
                }

                // Rewriting the Fun in place means the service lookup, the authorization check and
                // the class lookup all see the real service name, as does the caller's Fun
                // afterwards.
                fun.setService(serviceName);
            }

            if (fun.getObj1() != null && !fun.getObj1().isEmpty()) {
                // An OG object is keyed by its K field alone; any other type uses T followed by P,
                // so T "OK" with P "TST" gives "OKTST".
                String entityKey = "OG".equals(fun.getObj1().getT()) ?
                        fun.getObj1().getK() :
                        fun.getObj1().getT() + fun.getObj1().getP();

                handler = registry.getEntities().get(entityKey);
            }

            // An entity mapping wins; the service map is consulted only when the object is absent,
            // empty or unmapped.
            if (handler == null) {
                handler = registry.getServices().get(fun.getService());
            }

            if (handler == null) {

                // After this block the handler is never null: a non-blank registry default, else
                // this micro executor's own id, which takes handleFun's internal branch.
                if (registry.getDefaultHandler() != null && !registry.getDefaultHandler().isBlank()) {
                    handler = registry.getDefaultHandler();
                } else {
                    handler = MicroExecutorBaseConfiguration.getInstance().getMicroExecutorId();
                }
            }
        }

        // Checked after alias resolution, so against the real service name, and before any output
        // for the Fun itself is written.
        String authResult = checkServiceAuthorization(fun, context, timeout);

        // Any answer other than the exact text OK is a refusal; that text becomes the error
        // message inside a complete initialization-finalization frame and the service is not run.
        if (!authResult.equals("OK")) {
            printer.printTelbetixDataStructureInitialization(out, fun);
            printer.printMessage(TelbetixMessageBuilder.builder()
                    .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                    .mode(TelbetixMessage.TelbetixMessageMode.PN)
                    .message(authResult)
                    .build());
            printer.printTelbetixDataStructureFinalization(out, fun);
        } else {
            handleFun(fun, context, out, printer, handler, async, coreResponse, timeout);
        }

    }

    private void handleFun(
            Fun fun,
            ExecutionContext context,
            OutputStream out,
            TelbetixDataStructurePrinter printer,
            String handler,
            boolean async,
            Boolean coreResponse,
            Integer timeout
    ) throws Exception {
        // An explicit timeout wins; otherwise a batch context gets the batch execution timeout and
        // anything else the regular one.
        if (BatchUtils.isBatch(context) && timeout == null) {
            timeout = MicroExecutorBaseConfiguration.getInstance().getFunBatchExecutionTimeout();
        } else if (timeout == null) {
            timeout = MicroExecutorBaseConfiguration.getInstance().getFunExecutionTimeout();
        }

        // If handler is not this MicroExecutor, then call that handler directly
        if (handler != null && !handler.equals(MicroExecutorBaseConfiguration.getInstance().getMicroExecutorId())) {

            try (TelbetixSpan externalServiceSpan = new TelbetixSpan()) {
                externalServiceSpan.startSpan("Handle Service Calling External ME");

                try {
                    TimedExecutor.execute(() -> {
                        try {
                            if (async) {
                                new MicroExecutorBatchServiceCaller().dispatch(handler, fun, context, out);
                            } else {
                                new MicroExecutorServiceCaller().dispatch(handler, fun, context, out, coreResponse);
                            }
                        } catch (MicroExecutorServiceCallerException e) {
                            try {
                                printer.printTelbetixDataStructureInitialization(out, fun);
                                printException(printer, e.getCause() != null ? e.getCause() : e);
                                printer.printTelbetixDataStructureFinalization(out, fun);
                            } catch (Exception _e) {
                                throw new RuntimeException(_e);
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }, timeout);
                } catch (TimeoutException e) {
                    printer.printTelbetixDataStructureInitialization(out, fun);
                    printException(printer, e.getCause() != null ? e.getCause() : e);
                    printer.printTelbetixDataStructureFinalization(out, fun);
                }
            }
        } else {

            try (TelbetixSpan internalServiceSpan = new TelbetixSpan()) {
                internalServiceSpan.startSpan("Handle Service Internally");

                try (TelbetixSpan printInitSpan = new TelbetixSpan()) {
                    printInitSpan.startSpan("Print TelbetixDS Initialization");
                    // Initialization is printed before the service runs and the finally block
                    // prints finalization, so every outcome of this branch, errors included,
                    // yields a closed frame with any error messages between.
                    printer.printTelbetixDataStructureInitialization(out, fun);
                }

                try {
                    Class<? extends KokosService> serviceClass;

                    try (TelbetixSpan classForNameSpan = new TelbetixSpan();
                         TelbetixSpan executeWithReflectionSpan = new TelbetixSpan();) {
                        classForNameSpan.startSpan("Service Class.forName()");
                        // Get responsible class
                        serviceClass = serviceClass(fun.getService());
                        classForNameSpan.endSpan();

                        executeWithReflectionSpan.startSpan("Call execute method with reflection");
                        TimedExecutor.execute(() -> {
                            try {
                                executeService(serviceClass, fun, context, out, printer);
                            } catch (Exception _e) {
                                throw new RuntimeException(_e);
                            }
                        }, timeout);
                        executeWithReflectionSpan.endSpan();
                    }
                } catch (ClassNotFoundException e) {
                    // No class for the service: fall back to the proxy service
                    try {
                        // The fallback gets the same Fun, context, printer and timeout; if it too
                        // is missing or fails, its error is printed inside the frame already
                        // opened.
                        Class<? extends KokosService> serviceClass = (Class<? extends KokosService>) Class.forName(servicePackage + "." + KOKOS_PROXY_SERVICE);
                        TimedExecutor.execute(() -> {
                            try {
                                executeService(serviceClass, fun, context, out, printer);
                            } catch (Exception _e) {
                                throw new RuntimeException(_e);
                            }
                        }, timeout);
                    } catch (Exception fallbackServiceException) {
                        printException(printer, fallbackServiceException.getCause() != null ? fallbackServiceException.getCause() : fallbackServiceException);
                    }
                } catch (Exception e) {
                    // getCause peels one wrapper layer, such as the RuntimeException added around
                    // task failures, so the logged headline names the underlying error.
                    printException(printer, e.getCause() != null ? e.getCause() : e);
                } finally {
                    try (TelbetixSpan printFinalizationSpan = new TelbetixSpan()) {
                        printFinalizationSpan.startSpan("Print TelbetixDS Finalization");
                        printer.printTelbetixDataStructureFinalization(out, fun);
                    }
                }
            }
        }
    }

    private String checkServiceAuthorization(
            Fun fun,
            ExecutionContext context,
            Integer timeout
    ) throws Exception {
        String service = fun.getService();
        // A qualified name inside servicePackage is reduced to match the authorization map's keys:
        // with the default package, com.telbetix.kokos.service.Foo becomes Foo.
        if (service.startsWith(servicePackage + ".")) {
            service = service.substring(servicePackage.length() + 1);
        }
        Registry registry = context.getApp().getRegistry();

        String authService = registry.getAuthorizations().get(service);

        // No entry, or a blank one, means the service needs no authorization.
        if (authService == null || authService.trim().isEmpty()) {
            return "OK";
        }

        // Trimmed and upper-cased, so " ab " is passed as "AB".
        String username = context.getUser().getUsername().trim().toUpperCase();
        // Null when the authorization service is not in the service map, in which case handleFun
        // runs it locally.
        String authServiceHandler = registry.getServices().get(authService);

        Fun authFun = Fun.fromString(String.format(
                FunCatalogue.SERVICE_AUTHORIZATION_FUN.getFun(),
                authService,
                username,
                service,
                fun
        ));

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        TelbetixDataStructurePrinter printer = new TelbetixDataStructurePrinter();
        // Calling handleFun directly rather than dispatch means the authorization Fun gets neither
        // alias resolution nor its own authorization check; its non-core output is captured in
        // memory instead of reaching the caller.
        handleFun(authFun, context, stream, printer, authServiceHandler, false, false, timeout);

        TelbetixFeedback fbk = ObjectMapperWrapper.getReader().readValue(stream.toByteArray(), TelbetixFeedback.class);
        // The first message of the parsed feedback is the verdict, so the feedback must hold at
        // least one; getFirst throws on an empty list.
        return fbk.getMessages().getFirst().getMessage();
    }

    private void printException(TelbetixDataStructurePrinter printer, Throwable e) {
        // The text joins every cause in the chain, and the full stack trace goes to the log.
        printer.printMessage(TelbetixMessageBuilder.builder()
                .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                .mode(TelbetixMessage.TelbetixMessageMode.PN)
                .message(ExceptionUtils.concatenateAllCause(e))
                .build());

        LOGGER.error(e.getMessage(), e);
    }

    protected void executeService(Class<? extends KokosService> serviceClass, Fun fun, ExecutionContext context, OutputStream out, TelbetixDataStructurePrinter printer) throws Exception {
        // The service must expose a public execute with exactly these four parameter types, or
        // getMethod throws NoSuchMethodException.
        Method method = serviceClass.getMethod(
                "execute",
                Fun.class,
                ExecutionContext.class,
                OutputStream.class,
                TelbetixDataStructurePrinter.class
        );

        // A fresh instance per call through the public no-argument constructor, so instance fields
        // do not carry over between calls.
        Object instance = serviceClass.getDeclaredConstructor().newInstance();

        // Exceptions thrown by execute arrive wrapped in InvocationTargetException, which the
        // callers' cause unwrapping and concatenation reach.
        method.invoke(instance, fun, context, out, printer);
    }

    /**
     * A service named by its full class name, such as the SDK's own
     * com.telbetix.kokos.sdk.tools.SDKToolService, is loaded by that name and must be a
     * KokosService; any other name is a class of servicePackage.
     */
    private Class<? extends KokosService> serviceClass(String service) throws ClassNotFoundException {
        if (service.contains(".")) {
            // Loaded without running static initializers; asSubclass throws ClassCastException
            // when the class is not a KokosService.
            return Class.forName(service, false, ServiceCaller.class.getClassLoader()).asSubclass(KokosService.class);
        }
        return (Class<? extends KokosService>) Class.forName(servicePackage + "." + service);
    }
}

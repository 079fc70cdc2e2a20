package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.exception.KokosServiceException;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunCatalogue;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.Registry;
import com.telbetix.kokos.sdk.model.data.TelbetixFeedback;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.ExceptionUtils;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinterManager;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;
import com.telbetix.kokos.sdk.util.batch.BatchUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes a Fun to a service class in the default services package, loaded by reflection, and
 * writes its output through a Telbetix data structure printer.
 */
public class ServiceCaller implements IServiceCaller {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceCaller.class.getName());

    private static final String AUTH_SUCCESS = "OK";

    public static final String DEFAULT_SERVICES_PACKAGE = "com.telbetix.kokos.service";

    public static final String KOKOS_PROXY_SERVICE = "KokosFallbackServiceImpl";

    /**
     * <p>Invoke a Service of the Kokos environment with a Fun.</p>
     *
     * @param fun         The fun.
     * @param context     Info about the execution environment.
     * @param out         Where you print the output.
     * @param coreResponse Specifies if the COREPC should receive a Telbetix data structure or if it should be print the response.
     * @throws Exception Generic exception.
     */
    @Override
    public void dispatch(Fun fun, ExecutionContext context, OutputStream out, boolean coreResponse) throws Exception {
        dispatch(fun, context, out, coreResponse, null);
    }

    /**
     * <p>Invoke a Service of the Kokos environment with a Fun.</p>
     *
     * @param fun         The fun.
     * @param context     Info about the execution environment.
     * @param out         Where you print the output.
     * @param coreResponse Specifies if the COREPC should receive a Telbetix data structure or if it should be print the response.
     * @param timeout     Execution timeout in milliseconds, or null for the configured default.
     * @throws Exception Generic exception.
     */
    @Override
    public void dispatchWithTimeout(Fun fun, ExecutionContext context, OutputStream out, boolean coreResponse, Integer timeout) throws Exception {
        dispatch(fun, context, out, coreResponse, timeout);
    }

    /**
     * The printer is created before the authorization check so a denied call still produces a
     * complete data structure: initialization, one error message, finalization.
     */
    private void dispatch(Fun fun, ExecutionContext context, OutputStream out, Boolean coreResponse, Integer timeout) throws Exception {
        TelbetixDataStructurePrinter printer = TelbetixDataStructurePrinterManager.createPrinter(coreResponse, context);
        // The handler is resolved on the registry before authorization runs, so both the check and
        // the service see the resolved Fun.
        context.getApp().getRegistry().resolveHandler(fun);
        String authResult = checkServiceAuthorization(fun, context, timeout);
        // Any text other than "OK" is treated as a denial and is shown to the caller as the error
        // message.
        if (!authResult.equals(AUTH_SUCCESS)) {
            printer.printTelbetixDataStructureInitialization(out, fun);
            printer.printMessage(
                    TelbetixMessageBuilder.builder()
                            .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                            .mode(TelbetixMessage.TelbetixMessageMode.PN)
                            .message(authResult)
                            .build());
            printer.printTelbetixDataStructureFinalization(out, fun);
        } else {
            handleFun(fun, context, out, printer, timeout);
        }
    }

    /**
     * A null timeout falls back to the batch timeout when the context is batch, otherwise to the
     * normal Fun timeout. An explicit timeout, including 0, is kept as given.
     */
    private void handleFun(Fun fun, ExecutionContext context,
                           OutputStream out, TelbetixDataStructurePrinter printer, Integer timeout) throws Exception {

        if (BatchUtils.isBatch(context) && timeout == null) {
            timeout = MicroExecutorBaseConfiguration.getInstance().getFunBatchExecutionTimeout();
        } else if (timeout == null) {
            timeout = MicroExecutorBaseConfiguration.getInstance().getFunExecutionTimeout();
        }

        try {
            printer.printTelbetixDataStructureInitialization(out, fun);
            // The service class name is the package plus the Fun's service name. If no such class
            // exists, the fallback proxy service in the same package handles the Fun instead.
            Class<? extends KokosService> serviceClass = (Class<? extends KokosService>) Class.forName(DEFAULT_SERVICES_PACKAGE + "." + fun.getService());

            TimedExecutor.execute(() -> {
                try {
                    executeService(serviceClass, fun, context, out, printer);
                    printer.printTelbetixDataStructureFinalization(out, fun);
                } catch (Exception ex) {
                    // Checked exceptions are wrapped because the Runnable passed to TimedExecutor
                    // cannot throw them.
                    throw new RuntimeException(ex);
                }
            }, timeout);
        } catch (ClassNotFoundException e) {
            try {
                Class<? extends KokosService> serviceClass = (Class<? extends KokosService>) Class.forName(DEFAULT_SERVICES_PACKAGE + "." + KOKOS_PROXY_SERVICE);
                TimedExecutor.execute(() -> {
                    try {
                        executeService(serviceClass, fun, context, out, printer);
                        printer.printTelbetixDataStructureFinalization(out, fun);
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                }, timeout);
            } catch (Exception fallbackServiceException) {
                // A KokosServiceException inside a RuntimeException is unwrapped and rethrown to
                // the caller. Any other failure becomes an error message in the output.
                // Without a timeout the service error arrives still wrapped in InvocationTargetException.
                Throwable cause = fallbackServiceException.getCause() instanceof InvocationTargetException ? fallbackServiceException.getCause().getCause() : fallbackServiceException.getCause();
                if (fallbackServiceException instanceof RuntimeException && cause instanceof KokosServiceException) {
                    throw (KokosServiceException) cause;
                }
                printException(printer, fallbackServiceException.getCause() != null ? fallbackServiceException.getCause() : fallbackServiceException);
                // Finalization runs here because the lambda never reached its own finalization
                // call when it failed.
                printer.printTelbetixDataStructureFinalization(out, fun);
            }
        } catch (Exception e) {
            // A timeout or unexpected failure ends up here. It is printed as an error message
            // after whatever the service had already written to out.
            Throwable cause = e.getCause() instanceof InvocationTargetException ? e.getCause().getCause() : e.getCause();
            if (e instanceof RuntimeException && cause instanceof KokosServiceException) {
                throw (KokosServiceException) cause;
            }
            printException(printer, e.getCause() != null ? e.getCause() : e);
            printer.printTelbetixDataStructureFinalization(out, fun);
        }
    }

    /**
     * Returns "OK" when the registry maps no authorization service to this service, or maps a
     * blank one. Otherwise it runs the authorization Fun and returns the text of its first
     * message.
     */
    private String checkServiceAuthorization(Fun fun, ExecutionContext context, Integer timeout) throws Exception {
        String service = fun.getService();

        // Check if the service requires an authorization
        Registry registry = context.getApp().getRegistry();
        String authService = registry.getAuthorizations().get(service);
        if (authService == null || authService.trim().isEmpty()) {
            return AUTH_SUCCESS;
        } else {
            // Check if the user is authorized to execute the service
            String username = context.getUser().getUsername().trim().toUpperCase();
            Fun authFun = Fun.fromString(String.format(FunCatalogue.SERVICE_AUTHORIZATION_FUN.getFun(), authService, username, service, fun));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            TelbetixDataStructurePrinter printer = new TelbetixDataStructurePrinter();
            // The authorization Fun goes through handleFun directly, so it is not itself
            // authorization-checked. It uses the same timeout as the calling Fun.
            handleFun(authFun, context, baos, printer, timeout);
            // The buffered output is read back as a TelbetixFeedback. An empty message list makes
            // getFirst throw.
            TelbetixFeedback fbk = ObjectMapperWrapper.getReader().readValue(baos.toByteArray(), TelbetixFeedback.class);
            return fbk.getMessages().getFirst().getMessage();
        }
    }

    private void printException(TelbetixDataStructurePrinter printer, Throwable e) {
        printer.printMessage(
                TelbetixMessageBuilder.builder()
                        .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                        .mode(TelbetixMessage.TelbetixMessageMode.PN)
                        .message(ExceptionUtils.concatenateAllCause(e))
                        .build());

        LOGGER.error(e.getMessage(), e);
    }

    /**
     * The service needs a public no-arg constructor and a public execute(Fun, ExecutionContext,
     * OutputStream, TelbetixDataStructurePrinter) method. A new instance is created for every call.
     */
    protected void executeService(Class<? extends KokosService> serviceClass, Fun fun, ExecutionContext context, OutputStream out, TelbetixDataStructurePrinter printer) throws Exception {
        final Method method = serviceClass.getMethod("execute", Fun.class, ExecutionContext.class, OutputStream.class, TelbetixDataStructurePrinter.class);
        final Object instance = serviceClass.getDeclaredConstructor().newInstance();
        method.invoke(instance, fun, context, out, printer);
    }
}

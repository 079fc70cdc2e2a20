/*
 * Runs a Fun by loading a class named after its service from the com.telbetix.kokos.service
 * package and reflectively calling its execute method under a configured time limit. Output is
 * framed by the printer: initialization is written first and finalization in a finally block, so
 * the framing is completed even when lookup or execution fails. A service class that cannot be
 * found is replaced by KokosFallbackServiceImpl. Any failure is written to the printer as an error
 * message and logged.
 */
package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.ExceptionUtils;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinterManager;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;
import com.telbetix.kokos.sdk.util.batch.BatchUtils;

import java.io.OutputStream;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceCallerV3 implements IServiceCaller {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceCallerV3.class.getName());

    @Override
    public void dispatch(Fun fun, ExecutionContext context, OutputStream out, boolean coreResponse)
            throws Exception {
        execute(fun, context, out, coreResponse);
    }

    @Override
    public void dispatchWithTimeout(Fun fun, ExecutionContext context, OutputStream out,
                                    boolean coreResponse, Integer timeout) throws Exception {
        execute(fun, context, out, coreResponse);
    }

    @Override
    public void dispatchAsync(Fun fun, ExecutionContext context, OutputStream out,
                              boolean coreResponse) {
        // Returns at once; a failure inside the virtual thread is rethrown as a RuntimeException
        // there and never reaches the caller of this method.
        Thread.startVirtualThread(() -> {
            try {
                dispatch(fun, context, out, coreResponse);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public void changeServicePackage(String servicePackage) {
    }

    @SuppressWarnings("unchecked")
    private void execute(Fun fun, ExecutionContext context, OutputStream out, boolean coreResponse)
            throws Exception {

        TelbetixDataStructurePrinter printer = TelbetixDataStructurePrinterManager
                .createPrinter(coreResponse);
        // Written before the class lookup, so a missing or failing service still gets a complete
        // output frame.
        printer.printTelbetixDataStructureInitialization(out, fun);

        int timeout = 0;
        // Batch contexts use the batch timeout from MicroExecutorBaseConfiguration; all other
        // contexts use the normal execution timeout.
        if (BatchUtils.isBatch(context)) {
            timeout = MicroExecutorBaseConfiguration.getInstance().getFunBatchExecutionTimeout();
        } else {
            timeout = MicroExecutorBaseConfiguration.getInstance().getFunExecutionTimeout();
        }
        try {
            // The class name is the package prefix plus fun.getService(), for example service
            // "Foo" gives com.telbetix.kokos.service.Foo. The unchecked cast does not verify that
            // the class implements KokosService.
            Class<? extends KokosService> serviceClass = (Class<? extends KokosService>) Class
                    .forName("com.telbetix.kokos.service." + fun.getService());
            // Checked exceptions from executeService are wrapped in RuntimeException inside the
            // lambda, which is why the catch blocks below unwrap one cause level.
            TimedExecutor.execute(() -> {
                try {
                    executeService(serviceClass, fun, context, out, printer);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }, timeout);
        } catch (ClassNotFoundException ex) {
            // service not found
            try {
                // The fallback uses the same timeout, printer and stream as the requested service.
                Class<? extends KokosService> serviceClass = (Class<? extends KokosService>) Class
                        .forName("com.telbetix.kokos.service.KokosFallbackServiceImpl");
                TimedExecutor.execute(() -> {
                    try {
                        executeService(serviceClass, fun, context, out, printer);
                    } catch (Exception ex2) {
                        throw new RuntimeException(ex2);
                    }
                }, timeout);
            } catch (Exception fallbackServiceException) {
                // One level of cause is unwrapped to drop the RuntimeException added inside the
                // lambda; a wrapper without a cause is printed as is.
                printException(printer,
                        fallbackServiceException.getCause() != null
                                ? fallbackServiceException.getCause()
                                : fallbackServiceException);

            }
        } catch (Exception exception) {
            // Covers failures from the requested service itself, which are unwrapped the same way
            // as for the fallback.
            printException(printer,
                    exception.getCause() != null ? exception.getCause() : exception);
        } finally {
            // Runs on every path, so the frame opened at the start is always closed.
            printer.printTelbetixDataStructureFinalization(out, fun);
        }
    }

    /**
     * Sends the throwable's cause chain to the client as an ERROR message in PN mode and logs it
     * with its stack trace.
     */
    private void printException(TelbetixDataStructurePrinter printer, Throwable exception) {
        printer.printMessage(
                TelbetixMessageBuilder.builder().gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                        .mode(TelbetixMessage.TelbetixMessageMode.PN)
                        .message(ExceptionUtils.concatenateAllCause(exception)).build());
        LOGGER.error(exception.getMessage(), exception);
    }

    /**
     * Looks up a public execute method with exactly these four parameter types and creates a new
     * instance through the no-argument constructor on every call. Exceptions thrown by the service
     * arrive wrapped in InvocationTargetException.
     */
    protected void executeService(Class<? extends KokosService> serviceClass, Fun fun,
            ExecutionContext context, OutputStream out, TelbetixDataStructurePrinter printer)
            throws Exception {
        Method method = serviceClass.getMethod("execute", Fun.class,
                ExecutionContext.class, OutputStream.class, TelbetixDataStructurePrinter.class);
        Object instance = serviceClass.getDeclaredConstructor().newInstance();
        method.invoke(instance, fun, context, out, printer);
    }
}

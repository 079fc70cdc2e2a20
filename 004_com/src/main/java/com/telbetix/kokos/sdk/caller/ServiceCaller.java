/*
 * Routes a Fun call to the executor that owns its service and writes the result structure to the
 * given stream. The service name is first mapped through the registry's aliases, then to a handler
 * id; with no entry, the registry default handler is used, and otherwise the current micro
 * executor's own id. A handler that differs from the current executor id is delegated to
 * MicroExecutorServiceCaller. Otherwise a class named after the service is loaded from
 * servicePackage and its execute method is called by reflection, between the printer's
 * initialization and finalization. The current id comes from the MicroExecutorBaseConfiguration
 * singleton, which ConfigurationManager.init fills.
 */
package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ApiVersion;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.Registry;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;
import com.telbetix.kokos.sdk.util.ExceptionUtils;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceCaller {

  private static final Logger LOGGER = LoggerFactory.getLogger(ServiceCaller.class.getName());

  /**
   * Prefix for service class names: a service "X" is loaded as "com.telbetix.kokos.service.X"
   * unless changeServicePackage sets another prefix.
   */
  public static final String DEFAULT_SERVICES_PACKAGE = "com.telbetix.kokos.service";

  /**
   * Simple class name, looked up in the same servicePackage, that is used when no class exists for
   * the requested service.
   */
  public static final String KOKOS_PROXY_SERVICE = "KokosFallbackServiceImpl";

  private String servicePackage = DEFAULT_SERVICES_PACKAGE;

  /**
   * The same version goes to the printer and to the remote caller, so both write the same
   * structure format.
   */
  private final ApiVersion version;

  /**
   * Without an explicit version, V1 is used.
   */
  public ServiceCaller() {
    this.version = ApiVersion.V1;
  }

  public ServiceCaller(ApiVersion version) {
    this.version = version;
  }

  public void dispatch(Fun fun, ExecutionContext context, OutputStream out) throws Exception {
    // One printer per dispatch, shared by the service and the error paths, so that error messages
    // go into the same structure the service writes.
    TelbetixDataStructurePrinter printer = new TelbetixDataStructurePrinter(version);

    // Variabile per gestire la traccia dello span
    TelbetixSpan span = new TelbetixSpan().startSpan("Get Handler from Registry");

    // Se il service è un alias risalgo al service name
    Registry registry = context.getEnv().getRegistry();
    // Only one level of aliasing is applied: the mapped name is not looked up in the aliases
    // again. The fun is changed in place, so the service and any remote executor see the real
    // name, e.g. alias "a" mapped to "svc" becomes "svc".
    if (registry.getAliases().containsKey(fun.getService())) {
      String serviceName = registry.getAliases().get(fun.getService());
      // Reached when the alias key exists but is mapped to null.
      if (serviceName == null)
        throw new Exception(
            "Mapping between alias (" + fun.getService() + ") and service not exist");
      fun.setService(serviceName);
    }

    // Trovo l'handler leggendo dal registro i servizi
    String handler = registry.getServices().get(fun.getService());
    // Lookup order is the service entry, then a default handler that is neither null nor blank,
    // then this executor's own id, which makes the call run locally.
    if (handler == null) {
      if (registry.getDefaultHandler() != null && !registry.getDefaultHandler().isBlank()) {
        handler = registry.getDefaultHandler();
      } else {
        // Il servizio viene eseguito su questo micro executor
        handler = MicroExecutorBaseConfiguration.getInstance().getMicroExecutorId();
      }
    }

    // This span covers only the alias and handler lookup.
    span.endSpan();

    // Se l'handler è diverso dall'id dell'executor corrente allora chiamo il micro executor
    // altrimenti chiamo la classe del servizio
    if (handler != null
        && !handler.equals(MicroExecutorBaseConfiguration.getInstance().getMicroExecutorId())) {
      span = new TelbetixSpan().startSpan("Handle Service Calling External ME");
      try {
        // The remote call writes to the same output stream as a local call would.
        new MicroExecutorServiceCaller(version).dispatch(handler, fun, context, out);
      } catch (MicroExecutorServiceCallerException e) {
        // On a remote failure this method writes the whole structure itself: initialization, one
        // ERROR message and finalization. Other exception types propagate, but the finally block
        // still ends the span.
        printer.printTelbetixDataStructureInitialization(out, fun);

        String errorMessage = e.getMessage();

        LOGGER.error(errorMessage, e);
        printer.addMessage(
            TelbetixMessageBuilder.builder()
                .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                .mode(TelbetixMessage.TelbetixMessageMode.PN)
                .message(errorMessage)
                .build());

        printer.printTelbetixDataStructureFinalization(out, fun);
      } finally {
        span.endSpan();
      }
    } else {
      span = new TelbetixSpan().startSpan("Handle Service Internally");

      TelbetixSpan printInitSpan = new TelbetixSpan().startSpan("Print TelbetixDS Initialization");
      // Initialization is written before the service runs, and the finally block writes
      // finalization, so both frame the output even when the service fails.
      printer.printTelbetixDataStructureInitialization(out, fun);
      printInitSpan.endSpan();

      try {
        TelbetixSpan classSpan = new TelbetixSpan().startSpan("Service Class.forName()");
        // The class name is servicePackage + "." + service, for example
        // "com.telbetix.kokos.service.X". The class needs a public no-arg constructor and an execute
        // method with exactly these five parameter types. Otherwise the generic catch reports it.
        Class<KokosService> serviceClass =
            (Class<KokosService>) Class.forName(servicePackage + "." + fun.getService());
        classSpan.endSpan();

        TelbetixSpan reflectionSpan =
            new TelbetixSpan().startSpan("Call execute method with reflection");
        Method method =
            serviceClass.getMethod(
                "execute",
                Fun.class,
                ExecutionContext.class,
                OutputStream.class,
                TelbetixDataStructurePrinter.class,
                String.class);
        // A new service instance is created for every call.
        Object instance = serviceClass.getDeclaredConstructor().newInstance();
        method.invoke(
            instance,
            fun,
            context,
            out,
            printer,
            MicroExecutorBaseConfiguration.getInstance().getMicroExecutorId());
        reflectionSpan.endSpan();
      } catch (ClassNotFoundException e) {
        // The fallback gets the same fun, so it sees the resolved service name. Any exception
        // thrown here is not caught by the sibling catch blocks: it leaves dispatch after the
        // finally block has run.
        Class<KokosFallbackService> serviceClass =
            (Class<KokosFallbackService>)
                Class.forName(servicePackage + "." + KOKOS_PROXY_SERVICE);
        Method method =
            serviceClass.getMethod(
                "execute",
                Fun.class,
                ExecutionContext.class,
                OutputStream.class,
                TelbetixDataStructurePrinter.class,
                String.class);
        Object instance = serviceClass.getDeclaredConstructor().newInstance();
        method.invoke(
            instance,
            fun,
            context,
            out,
            printer,
            MicroExecutorBaseConfiguration.getInstance().getMicroExecutorId());
      } catch (InvocationTargetException e) {

        // The service threw: the cause is unwrapped so that the message shows the service's own
        // error chain rather than the reflection wrapper.
        printer.addMessage(
            TelbetixMessageBuilder.builder()
                .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                .mode(TelbetixMessage.TelbetixMessageMode.PN)
                .message(ExceptionUtils.concatenateAllCause(e.getCause()))
                .build());

        LOGGER.error(e.getCause().getMessage(), e.getCause());
      } catch (Exception e) {
        // Covers reflection failures such as a missing execute method or constructor, or an
        // inaccessible or abstract class.
        String errorMessage = ExceptionUtils.concatenateAllCause(e.getCause());

        LOGGER.error(errorMessage, e);
        printer.addMessage(
            TelbetixMessageBuilder.builder()
                .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                .mode(TelbetixMessage.TelbetixMessageMode.PN)
                .message(errorMessage)
                .build());

      } finally {
        // Runs on every path of the local branch, including after a failed fallback.
        TelbetixSpan printFinalSpan = new TelbetixSpan().startSpan("Print TelbetixDS Finalization");
        printer.printTelbetixDataStructureFinalization(out, fun);
        printFinalSpan.endSpan();

        span.endSpan();
      }
    }
  }

  /**
   * Affects later dispatch calls on this instance, including where the fallback class is looked
   * up.
   */
  public void changeServicePackage(String servicePackage) {
    this.servicePackage = servicePackage;
  }
}

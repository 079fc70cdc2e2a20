/*
 * Routes a Fun request to the service class that runs it inside this micro executor and streams
 * the result through a data-structure printer. The private dispatch resolves a handler from the
 * registry: it applies the alias rename, then tries the entity key, then the service map, then the
 * default handler or the local executor id. It then runs an authorization check and either prints
 * an error structure or calls handleFun. handleFun rejects handlers owned by another executor,
 * loads the service class by name (or a fixed fallback class) and runs it under a timeout. The
 * authorization check reuses handleFun on a second Fun and parses its printed output to read the
 * verdict.
 */
package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.exception.KokosNotFoundException;
import com.telbetix.kokos.sdk.exception.KokosServiceException;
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
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceCaller implements IServiceCaller {

	private static final Logger LOGGER = LoggerFactory.getLogger(ServiceCaller.class.getName());

	/**
	 * Services in this list skip the entity lookup, so their handler comes only from the service
	 * map or the default.
	 */
	private static final List<String> SCH_BLACKLIST = List.of("KS_203_01", "*SCO");

	/**
	 * Objects of this type are looked up in the entity map by their K value alone; every other
	 * type uses T followed by P.
	 */
	private static final String OG_TYPE = "OG";

	/**
	 * Authorization passes only when the first message printed by the authorization service equals
	 * this text exactly.
	 */
	private static final String AUTH_SUCCESS = "OK";

	/**
	 * Service classes are loaded from this package using the Fun's service name as the simple
	 * class name, so a service named X must be the class com.telbetix.kokos.service.X.
	 */
	public static final String DEFAULT_SERVICES_PACKAGE = "com.telbetix.kokos.service";

	/**
	 * Class name of the service implementation invoked as a fallback service
	 */
	public static final String KOKOS_PROXY_SERVICE = "KokosFallbackServiceImpl";

	/**
	 * Invoke a service deployed inside the microExecutor using Fun object
	 *
	 * @param fun
	 * @param context
	 * @throws Exception
	 */
	@Override
	public void dispatch(Fun fun, ExecutionContext context, OutputStream out, boolean coreResponse) throws Exception {
		dispatch(fun, context, out, coreResponse, null);
	}

	@Override
	public void dispatchWithTimeout(Fun fun, ExecutionContext context, OutputStream out, boolean coreResponse, Integer timeout) throws Exception {
		dispatch(fun, context, out, coreResponse, timeout);
	}

	/**
	 * A null timeout lets handleFun pick the batch or normal default from configuration.
	 */
	private void dispatch(Fun fun, ExecutionContext context, OutputStream out, Boolean coreResponse, Integer timeout) throws Exception {
		TelbetixDataStructurePrinter printer = TelbetixDataStructurePrinterManager.createPrinter(coreResponse, context);
		String handler = null;
		try (TelbetixSpan span = new TelbetixSpan()) {
			span.startSpan("Get Handler from Registry");
			Registry registry = context.getApp().getRegistry();
			/*
			    if the fun services is into the aliases, get the service from the aliases
			 */
			if (registry.getAliases().containsKey(fun.getService())) {
				String serviceName = registry.getAliases().get(fun.getService());
				// An alias key present with a null value counts as a broken mapping and aborts
				// before any output is printed.
				if (serviceName == null) {
					throw new Exception("Mapping between alias (" + fun.getService() + ") and service not exist");
				}
				// The Fun is changed in place, so the later service lookup, authorization check
				// and class loading all use the real service name.
				fun.setService(serviceName);
			}

			/*
			    check if the service is in the blacklist of the hyperKiko  -
					for these services the handler is not searched in the entities
			 */
			if (!SCH_BLACKLIST.contains(fun.getService()) && fun.getObj1() != null && !fun.getObj1().isEmpty()) {
				// Example: an obj1 with T "OG" and K "A1" gives key "A1"; an obj1 with T "XX" and
				// P "7" gives "XX7".
				String entityKey = OG_TYPE.equals(fun.getObj1().getT()) ? fun.getObj1().getK() : (fun.getObj1().getT() + fun.getObj1().getP());
				handler = registry.getEntities().get(entityKey);
			}
			if (handler == null) {
				handler = registry.getServices().get(fun.getService());
			}

			// At this point the handler becomes the registry default when that is non-blank,
			// otherwise this executor's own id, which makes handleFun treat the service as local.
			if (handler == null) {
				handler = registry.getDefaultHandler() != null && !registry.getDefaultHandler().isBlank() ?
						registry.getDefaultHandler() : MicroExecutorBaseConfiguration.getInstance().getMicroExecutorId();
			}
		}

		//authorization check
		String authResult = checkServiceAuthorization(fun, context, timeout);
		// A refused call still produces a complete structure (initialization, one error message
		// carrying the refusal text, finalization) instead of throwing.
		if (!authResult.equals(AUTH_SUCCESS)) {
			printer.printTelbetixDataStructureInitialization(out, fun);
			printer.printMessage(TelbetixMessageBuilder.builder().gravity(TelbetixMessage.TelbetixMessageGravity.ERROR).mode(TelbetixMessage.TelbetixMessageMode.PN).message(authResult).build());
			printer.printTelbetixDataStructureFinalization(out, fun);
		} else {
			handleFun(fun, context, out, printer, handler, timeout);
		}
	}

	private void handleFun(Fun fun, ExecutionContext context, OutputStream out, TelbetixDataStructurePrinter printer, String handler, Integer timeout) throws Exception {
		// A caller-supplied timeout is kept; without one, batch contexts get the batch timeout and
		// all others the normal fun timeout.
		if (BatchUtils.isBatch(context) && timeout == null) {
			timeout = MicroExecutorBaseConfiguration.getInstance().getFunBatchExecutionTimeout();
		} else if(timeout == null) {
			timeout = MicroExecutorBaseConfiguration.getInstance().getFunExecutionTimeout();
		}
		// A null handler skips this check, which happens for an authorization service missing from
		// the service map; any other executor id ends the call with KokosNotFoundException before
		// anything is printed.
		if (handler != null && !handler.equals(MicroExecutorBaseConfiguration.getInstance().getMicroExecutorId())) {
			throw new KokosNotFoundException("Service " + fun.getService() + " not found internally");
		}

		try {
			// Initialization is printed before the class lookup, so the fallback path below reuses
			// this output and prints only the finalization.
			printer.printTelbetixDataStructureInitialization(out, fun);
			Class<? extends KokosService> serviceClass = (Class<? extends KokosService>) Class.forName(DEFAULT_SERVICES_PACKAGE + "." + fun.getService());

			// Finalization is printed inside the timed task only after the service returns
			// normally; exceptions leave wrapped in RuntimeException, which is what the catch
			// blocks below test for.
			TimedExecutor.execute(() -> {
				try {
					executeService(serviceClass, fun, context, out, printer);
					printer.printTelbetixDataStructureFinalization(out, fun);
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}, timeout);

		} catch (ClassNotFoundException e) {
			//trying with the fallback service

			try {
				// Runs the fallback class with the same Fun, context and printer when no class
				// matches the service name.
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
				// KokosServiceException propagates to the caller instead of being printed; every
				// other failure is printed and the structure finalized.
				// Without a timeout the service error arrives still wrapped in InvocationTargetException.
				Throwable cause = fallbackServiceException.getCause() instanceof InvocationTargetException ? fallbackServiceException.getCause().getCause() : fallbackServiceException.getCause();
				if (fallbackServiceException instanceof RuntimeException && cause instanceof KokosServiceException) {
					throw (KokosServiceException) cause;
				} else {
					// The printed error prefers the cause, which drops the RuntimeException
					// wrapper added in the lambda.
					printException(printer, (fallbackServiceException.getCause() != null) ? fallbackServiceException.getCause() : fallbackServiceException);
					printer.printTelbetixDataStructureFinalization(out, fun);
				}
			}
		} catch (Exception e) {
			// Same unwrapping as the fallback path: a RuntimeException whose cause is an
			// InvocationTargetException carries the service's own exception one level deeper.
			Throwable cause = e.getCause() instanceof InvocationTargetException ? e.getCause().getCause() : e.getCause();
			if (e instanceof RuntimeException && cause instanceof KokosServiceException) {
				throw (KokosServiceException) cause;
			} else {
				printException(printer, (e.getCause() != null) ? e.getCause() : e);
				printer.printTelbetixDataStructureFinalization(out, fun);
			}
		}
	}

	/**
	 * Returns AUTH_SUCCESS when the registry has no non-blank authorization service for this
	 * service; otherwise the authorization service decides.
	 */
	private String checkServiceAuthorization(Fun fun, ExecutionContext context, Integer timeout) throws Exception {
		String service = fun.getService();
		Registry registry = context.getApp().getRegistry();

		String authService = registry.getAuthorizations().get(service);
		if (authService != null && !authService.trim().isEmpty()) {

			String username = context.getUser().getUsername().trim().toUpperCase();
			String authServiceHandler = registry.getServices().get(authService);
			// The template receives the authorization service, the trimmed upper-cased user name,
			// the target service and the original Fun's string form.
			Fun authFun = Fun.fromString(String.format(FunCatalogue.SERVICE_AUTHORIZATION_FUN.getFun(), authService, username, service, fun));

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// A plain printer writing into a byte buffer is used so the output can be read back
			// into a TelbetixFeedback below.
			TelbetixDataStructurePrinter printer = new TelbetixDataStructurePrinter();
			// handleFun is called directly, so the authorization service is not itself authorized;
			// it runs with the timeout given to dispatch, or the defaults when that is null.
			handleFun(authFun, context, stream, printer, authServiceHandler, timeout);

			TelbetixFeedback fbk = ObjectMapperWrapper.getReader().readValue(stream.toByteArray(), TelbetixFeedback.class);
			// The authorization service must print at least one message; its text becomes the
			// verdict, and anything other than OK is shown to the user as the refusal.
			return fbk.getMessages().getFirst().getMessage();
		}
		return AUTH_SUCCESS;
	}

	private void printException(TelbetixDataStructurePrinter printer, Throwable e) {
		// The message joins the text of the whole cause chain, and the full stack trace goes to
		// the log.
		printer.printMessage(TelbetixMessageBuilder.builder().gravity(TelbetixMessage.TelbetixMessageGravity.ERROR).mode(TelbetixMessage.TelbetixMessageMode.PN).message(ExceptionUtils.concatenateAllCause(e)).build());
		LOGGER.error(e.getMessage(), e);
	}

	/**
	 * Execute the service passed as parameter
	 *
	 * @param serviceClass
	 * @param fun
	 * @param context
	 * @throws Exception
	 */
	protected void executeService(Class<? extends KokosService> serviceClass, Fun fun, ExecutionContext context, OutputStream out, TelbetixDataStructurePrinter printer) throws Exception {
		// The service class needs a public execute method with exactly these four parameter types
		// and a no-argument constructor; a new instance is made on every call, and anything
		// execute throws arrives wrapped in InvocationTargetException.
		Method method = serviceClass.getMethod("execute", Fun.class, ExecutionContext.class, OutputStream.class, TelbetixDataStructurePrinter.class);
		Object instance = serviceClass.getDeclaredConstructor().newInstance();
		method.invoke(instance, fun, context, out, printer);
	}

}

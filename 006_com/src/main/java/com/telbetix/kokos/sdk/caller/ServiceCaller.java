/*
 * Decides where a fun runs and writes its result as a framed data structure (initialization,
 * messages, finalization) to the caller's stream. The handler is resolved from the registry: an
 * alias rewrites the fun's service name, the services map gives the handler, and the fallback is
 * the registry's default handler and then this executor's own id. An authorization fun is
 * dispatched first when the registry lists one for the service, and anything other than "OK" is
 * printed as an error. Otherwise a remote handler is called over HTTP, or the service class is
 * loaded by name and executed by reflection, all inside TimedExecutor.
 */
package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunCatalogue;
import com.telbetix.kokos.sdk.model.ApiVersion;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.Registry;
import com.telbetix.kokos.sdk.model.data.TelbetixFeedback;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;
import com.telbetix.kokos.sdk.util.ExceptionUtils;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceCaller {

	private static final Logger LOGGER = LoggerFactory.getLogger(ServiceCaller.class.getName());

	public static final String DEFAULT_SERVICES_PACKAGE = "com.telbetix.kokos.service";
	public static final String KOKOS_PROXY_SERVICE = "KokosFallbackServiceImpl";

	/**
	 * Package used to build service class names; changeServicePackage affects only later local
	 * lookups on this instance.
	 */
	private String servicePackage = DEFAULT_SERVICES_PACKAGE;
	/**
	 * Passed to the printer and to the remote callers, where it selects the output format and the
	 * endpoint path.
	 */
	private final ApiVersion version;

	public ServiceCaller() {
		this.version = ApiVersion.V1;
	}

	public ServiceCaller(ApiVersion version) {
		this.version = version;
	}

	public void dispatch(Fun fun, ExecutionContext context, OutputStream out) throws Exception {
		dispatch(fun, context, out, Boolean.valueOf(false));
	}

	public void dispatch(Fun fun, ExecutionContext context, OutputStream out, Boolean async) throws Exception {

		// One printer per dispatch, shared by the authorization check and the fun itself.
		TelbetixDataStructurePrinter printer = new TelbetixDataStructurePrinter(this.version);

		String handler = null;
		try(TelbetixSpan span = new TelbetixSpan()) {
			span.startSpan("Get Handler from Registry");
			Registry registry = context.getApp().getRegistry();
			if (registry.getAliases().containsKey(fun.getService())) {
				String serviceName = registry.getAliases().get(fun.getService());

				// An alias key mapped to a null value is an error, not a fallthrough to the
				// services map.
				if (serviceName == null) {
					throw new Exception("Mapping between alias (" + fun.getService() + ") and service not exist");
				}

				// The fun is changed in place, so the authorization check and the class lookup use
				// the real name; for example, alias "orders" mapped to "OrderService" makes the
				// fun's service "OrderService".
				fun.setService(serviceName);
			}

			handler = registry.getServices().get(fun.getService());

			if (handler == null) {
				if (registry.getDefaultHandler() != null && !registry.getDefaultHandler().isBlank()) {

					handler = registry.getDefaultHandler();
				} else {
					// Falling back to this executor's own id makes handleFun run the service
					// locally.
					handler = MicroExecutorBaseConfiguration.getInstance().getMicroExecutorId();
				}
			}
		}

		String authResult = checkServiceAuthorization(fun, context, printer);

		// A refusal is written as a complete data structure with one ERROR message holding the
		// authorization service's text, and the fun is not run.
		if (!authResult.equals("OK")) {
			printer.printTelbetixDataStructureInitialization(out, fun);
			printer.printMessage(TelbetixMessageBuilder.builder().gravity(TelbetixMessage.TelbetixMessageGravity.ERROR).mode(TelbetixMessage.TelbetixMessageMode.PN).message(authResult).build());
			printer.printTelbetixDataStructureFinalization(out, fun);
		} else {
			handleFun(fun, context, out, printer, handler, async);
		}
	}

	@SuppressWarnings("unchecked")
	private void handleFun(Fun fun, ExecutionContext context, OutputStream out, TelbetixDataStructurePrinter printer, String handler, boolean async) throws Exception {
		// A null handler or this executor's own id means local execution; any other handler goes
		// over the network.
		if (handler != null && !handler.equals(MicroExecutorBaseConfiguration.getInstance().getMicroExecutorId())) {
			// calling for an external micro executor going through the network on http

			try(TelbetixSpan externalServiceSpan = new TelbetixSpan()) {
				externalServiceSpan.startSpan("Handle Service Calling External ME");
				TimedExecutor.execute(() -> {
					try {

						if(async) {

							(new MicroExecutorBatchServiceCaller(this.version)).dispatch(handler, fun, context, out);
						} else {
							(new MicroExecutorServiceCaller(this.version)).dispatch(handler, fun, context, out);
						}

					} catch (MicroExecutorServiceCallerException e1) {
						// Handled caller errors, such as an undefined handler, become a framed
						// error response instead of an exception; any other failure is rethrown
						// wrapped in RuntimeException.
						try {
							printer.printTelbetixDataStructureInitialization(out, fun);
							printException(printer, e1.getCause() != null ? e1.getCause() : e1);
							printer.printTelbetixDataStructureFinalization(out, fun);

						} catch(Exception _e) {
							throw new RuntimeException(_e);
						}
					} catch (Exception e1) {
						throw new RuntimeException(e1);
					}
				});
			}
		} else {
			// current micro executor handles the call internally

			try(TelbetixSpan internalServiceSpan = new TelbetixSpan()) {
				internalServiceSpan.startSpan("Handle Service Internally");

				try(TelbetixSpan printInitSpan = new TelbetixSpan()) {
					printInitSpan.startSpan("Print TelbetixDS Initialization");
					// Initialization is printed before the class lookup so that the finalization
					// in the finally block closes it on every path.
					printer.printTelbetixDataStructureInitialization(out, fun);
				}
				
				try {
					try(TelbetixSpan classForNameSpan = new TelbetixSpan(); TelbetixSpan executeWithReflectionSpan = new TelbetixSpan()) {
						classForNameSpan.startSpan("Service Class.forName()");
						// For example, the default package and service "OrderService" load
						// com.telbetix.kokos.service.OrderService.
						Class<KokosService> serviceClass = (Class<KokosService>) Class.forName(servicePackage + "." + fun.getService());
						classForNameSpan.endSpan();

						// fun e handlerContext, out che è l'oggetto su cui scrivere e printer
						executeWithReflectionSpan.startSpan("Call execute method with reflection");
						// The target needs a public execute with exactly this signature and a
						// public no-argument constructor.
						final Method method = serviceClass.getMethod("execute", Fun.class, ExecutionContext.class, OutputStream.class, TelbetixDataStructurePrinter.class, String.class);
						Object instance = serviceClass.getDeclaredConstructor().newInstance();
						
						TimedExecutor.execute(() -> {

							try {
								method.invoke(instance, fun, context, out, printer, MicroExecutorBaseConfiguration.getInstance().getMicroExecutorId());
							} catch (Exception _e) {
								throw new RuntimeException(_e);
							}
						});
						executeWithReflectionSpan.endSpan();
					}
						

				} catch(ClassNotFoundException e) {
					// A missing service class falls back to the fallback service in the same
					// package; exceptions thrown in this block skip the generic catch below and
					// reach the caller after finalization is printed.
					Class<KokosFallbackService> serviceClass = (Class<KokosFallbackService>) Class.forName(servicePackage + "." + KOKOS_PROXY_SERVICE);
					final Method method = serviceClass.getMethod("execute", Fun.class, ExecutionContext.class, OutputStream.class, TelbetixDataStructurePrinter.class, String.class);
					Object instance = serviceClass.getDeclaredConstructor().newInstance();
					TimedExecutor.execute(() -> {
						try {
							method.invoke(instance, fun, context, out, printer, MicroExecutorBaseConfiguration.getInstance().getMicroExecutorId());
						} catch (Exception _e) {
							throw new RuntimeException(_e);
						}
					});

				} catch(Exception e) {
					// The cause is printed when there is one, so a RuntimeException thrown from
					// the timed lambda reports what it wraps.
					printException(printer, e.getCause() != null ? e.getCause() : e);
				} finally {
					try(TelbetixSpan printFinalizationSpan = new TelbetixSpan()) {
						printFinalizationSpan.startSpan("Print TelbetixDS Finalization");
						printer.printTelbetixDataStructureFinalization(out, fun);
					}
				}
			}
		}
	}

	public void changeServicePackage(String servicePackage) {
		this.servicePackage = servicePackage;
	}

	/**
	 * Returns "OK" when the service needs no authorization, or else the text of the first message
	 * produced by the authorization service.
	 */
	private String checkServiceAuthorization(Fun fun, ExecutionContext context, TelbetixDataStructurePrinter printer) throws Exception {
		String service = fun.getService();
		Registry registry = context.getApp().getRegistry();
		String authService = registry.getAuthorizations().get(service);

		if(authService == null || authService.trim().isEmpty()) {
			return "OK";
		}

		// The username is trimmed and upper-cased, so " user1 " is sent as "USER1".
		String username = context.getUser().getUsername().trim().toUpperCase();
		String authServiceHandler = registry.getServices().get(authService);

		// The catalogue template is filled with the authorization service, the username, the
		// target service and the full original fun text.
		String funString = String.format(FunCatalogue.SERVICE_AUTHORIZATION_FUN.getFun(), authService, username, service, fun.toString());
		Fun authFun = Fun.fromString(funString);

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		
		// handleFun is called directly, so the authorization fun gets no alias resolution and no
		// authorization check of its own; a null handler runs it locally.
		handleFun(authFun, context, stream, printer, authServiceHandler, false);

		TelbetixFeedback fbk = ObjectMapperWrapper.getReader().readValue(stream.toByteArray(), TelbetixFeedback.class);

		// The authorization response must contain at least one message; only the first is read.
		return fbk.getMessages().get(0).getMessage();
	}

	/**
	 * Wraps the exception to print it on the stream so that it can be caught as a return of the call
	 */
	private void printException(TelbetixDataStructurePrinter printer, Throwable e) {
		// The message joins the texts of the whole cause chain, and the full stack trace goes to
		// the log.
		printer.printMessage(TelbetixMessageBuilder.builder()
				.gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
				.mode(TelbetixMessage.TelbetixMessageMode.PN)
				.message(ExceptionUtils.concatenateAllCause(e))
				.build());

		LOGGER.error(e.getMessage(), e);
	}
}

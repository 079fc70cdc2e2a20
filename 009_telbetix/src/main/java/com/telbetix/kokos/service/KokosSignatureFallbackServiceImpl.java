/*
 * Runs a FUN through a Java service class or, when no such class exists, through the RPGLE
 * dispatcher. Both paths run under a timeout and inside one tracing span. The class is looked up
 * by name in servicePackage, which changeServicePackage can replace for later calls.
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
	public static final Logger LOGGER = LoggerFactory.getLogger(KokosSignatureFallbackServiceImpl.class.getName());
	public static final String DEFAULT_SERVICES_PACKAGE = "com.telbetix.kokos.service";

	private String servicePackage = DEFAULT_SERVICES_PACKAGE;

	@Override
	public void execute(Fun fun, ExecutionContext context) throws Exception {
		// CALLER
		ProgramCaller programCaller = new ProgramCaller(fun, context, out, printer, null);

		// CONFIGURATION
		int timeout;
		// Batch contexts get the batch timeout from the shared configuration; every other context
		// uses the interactive FUN timeout.
		if (BatchUtils.isBatch(programCaller.getExecutionContext())) {
			timeout = MicroExecutorBaseConfiguration.getInstance().getFunBatchExecutionTimeout();
		} else {
			timeout = MicroExecutorBaseConfiguration.getInstance().getFunExecutionTimeout();
		}

		// TRACING
		try (TelbetixSpan executeServiceSpan = new TelbetixSpan()) {
			// JAVA SERVICE
			try {
				// The class name is the package plus the FUN service; for example, service
				// ENTITY_AUTH with the default package gives
				// com.telbetix.kokos.service.ENTITY_AUTH. Only a ClassNotFoundException here leads
				// to the RPGLE branch.
				Class<KokosService> serviceClass = (Class<KokosService>) Class
						.forName(servicePackage + "." + fun.getService());
				executeServiceSpan.startSpan("Execute Java Service");
				// The class must have a public execute(Fun, ProgramCaller) method and a
				// no-argument constructor. A missing method or constructor throws out of execute
				// instead of falling back, and a new instance is created on each call.
				final Method method = serviceClass.getMethod("execute", Fun.class, ProgramCaller.class);
				final Object instance = serviceClass.getDeclaredConstructor().newInstance();
				TimedExecutor.execute(() -> {
					try {
						method.invoke(instance, fun, programCaller);
					} catch (Exception e) {
						// Wrapping in RuntimeException lets checked exceptions, including the
						// InvocationTargetException from invoke, leave the lambda passed to
						// TimedExecutor.
						throw new RuntimeException(e);
					}
				}, timeout);
			}
			// RPGLE
			catch (ClassNotFoundException e) {
				executeServiceSpan.startSpan("Execute Rpgle Service");
				final RpgleServiceCaller caller = new RpgleServiceCaller(programCaller);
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

	/**
	 * Sets the package in which Java services are looked up.
	 * 
	 * @param servicePackage Java services package
	 */
	public void changeServicePackage(String servicePackage) {
		this.servicePackage = servicePackage;
	}
}

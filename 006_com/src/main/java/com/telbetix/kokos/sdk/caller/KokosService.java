/*
 * Base for services that run inside this micro executor. execute stores the printer, stream,
 * executor id and context in fields, finds the public method whose ServiceMethod annotation value
 * equals the fun's function name, and invokes it reflectively with the fun and context. The
 * tracking DAO records RUNNING before the lookup, then FAILED or COMPLETED. The executeFun helpers
 * read the stored context, so they work only after execute has run on the same instance.
 */
package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ApiVersion;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.FunStatus;
import com.telbetix.kokos.sdk.model.KokosException;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructure;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;
import com.telbetix.kokos.sdk.util.batch.BatchUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class KokosService extends AbstractStreamingService {

	protected String microExecutorId;
	protected ExecutionContext context;

	@Override
	public void execute(Fun fun, ExecutionContext context, OutputStream out, TelbetixDataStructurePrinter printer, String meId) throws Throwable {
		this.printer = printer;
		this.out = out;
		this.microExecutorId = meId;
		this.context = context;

		BatchUtils.getTrackingDAO(context).trackFun(meId, context, fun, FunStatus.RUNNING, null);

		Method method = null;

		// getMethods includes inherited public methods in no fixed order, and the first match
		// wins, so two methods carrying the same annotation value make the choice unpredictable.
		for(Method m : this.getClass().getMethods()) {
			if(m.isAnnotationPresent(ServiceMethod.class)) {
				ServiceMethod funMethod = m.getAnnotation(ServiceMethod.class);

				if(funMethod.value().equals(fun.getFunction())) {
					method = m;
					break;
				}
			}
		}

		// An unknown function is tracked as FAILED before the exception is thrown, so tracking
		// does not stay at RUNNING.
		if(method == null) {
			KokosException e =  new KokosException("Method " + fun.getFunction() + " not declared for service " + fun.getService());

			BatchUtils.getTrackingDAO(context).trackFun(meId, context, fun, FunStatus.FAILED, e);

			throw e;
		}
		try {
			method.invoke(this, fun, context);
		} catch (InvocationTargetException e) {
			BatchUtils.getTrackingDAO(context).trackFun(meId, context, fun, FunStatus.FAILED, e);

			// The service method's own exception is rethrown instead of the reflection wrapper, so
			// callers see the original type.
			throw e.getCause();
		}

		// Reached only when the invoked method returned normally.
		BatchUtils.getTrackingDAO(context).trackFun(meId, context, fun, FunStatus.COMPLETED, null);
	}

	/**
	 * Runs a nested fun through a default ServiceCaller (API V1), buffers all of its output and
	 * parses it into responseType.
	 */
	public <T extends TelbetixDataStructure> T executeFun(Fun fun, Class<T> responseType) throws Exception {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		ServiceCaller handler = new ServiceCaller();
		handler.dispatch(fun, context, stream);


		T response = ObjectMapperWrapper.getReader().readValue(stream.toByteArray(), responseType);

		// The first message with ERROR gravity aborts with an exception; other gravities are
		// returned with the response.
		if (response != null && response.getMessages() != null && !response.getMessages().isEmpty()) {
			for (TelbetixMessage msg : response.getMessages()) {
				if (msg.getGravity().equals(TelbetixMessage.TelbetixMessageGravity.ERROR)) {
					// FIXME specify a more specific and appropriate exception
					throw new Exception("Failed to execute fun: " + fun + " -> " + msg.getMessage());
				}
			}
		}

		return response;
	}

	/**
	 * Same as the two-argument form, but the version chooses the printer format and the remote
	 * executeFun path.
	 */
	public <T extends TelbetixDataStructure> T executeFun(Fun fun, Class<T> responseType, ApiVersion version) throws Exception {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		
		ServiceCaller handler = new ServiceCaller(version);
		handler.dispatch(fun, context, stream);

		T response = ObjectMapperWrapper.getReader().readValue(stream.toByteArray(), responseType);

		if (response != null && response.getMessages() != null && !response.getMessages().isEmpty()) {
			for (TelbetixMessage msg : response.getMessages()) {
				if (msg.getGravity().equals(TelbetixMessage.TelbetixMessageGravity.ERROR)) {
					throw new Exception("Failed to execute fun: " + fun + " -> " + msg.getMessage());
				}
			}
		}

		return response;
	}
}

/*
 * Base for services reached by FUN name. execute stores the printer, stream, executor id and
 * context in fields that the inherited write methods and executeFun read. It then calls the public
 * method whose ServiceMethod value equals the FUN's function, passing the request and context.
 * executeFun runs a nested FUN with the stored context, buffers its whole response and parses it
 * into the requested type.
 */
package com.telbetix.kokos.sdk.caller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosException;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructure;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class KokosService extends AbstractStreamingService {

	protected String microExecutorId;
	protected ExecutionContext context;

	public void execute(Fun request, ExecutionContext context, OutputStream out, TelbetixDataStructurePrinter printer,
			String microExecutorId) throws Throwable {
		this.printer = printer;
		this.out = out;
		this.microExecutorId = microExecutorId;

		this.context = context;
		Method methodToExecute = null;
		// getMethods includes inherited public methods and has no set order, so if two carry the
		// same ServiceMethod value either may run. The matched method must accept (Fun,
		// ExecutionContext) in that order.
		for (Method method : this.getClass().getMethods()) {
			if (method.isAnnotationPresent(ServiceMethod.class)) {
				ServiceMethod serviceMethod = method.getAnnotation(ServiceMethod.class);
				if (serviceMethod.value().equals(request.getFunction())) {
					methodToExecute = method;
					break;
				}
			}
		}
		if (methodToExecute == null)
			throw new KokosException(
					"Method " + request.getFunction() + " not declared for service " + request.getService());
		try {
			methodToExecute.invoke(this, request, context);
		} catch (InvocationTargetException e) {
			// Unwraps the reflective wrapper so callers see the service method's own exception.
			throw e.getCause();
		}
	}

	/**
	 * Execute a FUN.
	 * 
	 * @param <T>
	 * @param fun
	 * @param responseType
	 * @return
	 * @throws Exception
	 */
	public <T extends TelbetixDataStructure> T executeFun(Fun fun, Class<T> responseType) throws Exception {
		ServiceCaller callServiceFun = new ServiceCaller();
		ByteArrayOutputStream sdsStream = new ByteArrayOutputStream();
		callServiceFun.dispatch(fun, context, sdsStream);
		T response = new ObjectMapper().readValue(sdsStream.toByteArray(), responseType);

		// The first message of ERROR gravity fails the call with the FUN and that message text;
		// messages of other gravities are returned to the caller inside the response.
		if (response != null && response.getMessages() != null && !response.getMessages().isEmpty()) {
			for (TelbetixMessage msg : response.getMessages()) {
				if (msg.getGravity().equals(TelbetixMessage.TelbetixMessageGravity.ERROR))
					throw new Exception("Failed to execute fun: " + fun + " -> " + msg.getMessage());

			}
		}
		return response;
	}

}

package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosException;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;

import java.io.OutputStream;
import java.lang.reflect.Method;

/**
 * Service that takes every function of a FUN through a single execute(Fun, ExecutionContext)
 * method.
 */
public abstract class KokosFallbackService extends KokosService {

	@Override
	public void execute(Fun request, ExecutionContext context, OutputStream out, TelbetixDataStructurePrinter printer,
			String microExecutorId) throws Exception {
		this.printer = printer;
		this.out = out;
		this.microExecutorId = microExecutorId;

		this.context = context;
		Class<?>[] parameters = new Class<?>[] { Fun.class, ExecutionContext.class };
		Method methodToExecute = this.getClass().getMethod("execute", parameters);
		if (methodToExecute == null)
			throw new KokosException(
					"Method " + request.getFunction() + " not declared for service " + request.getService());
		// Exceptions thrown by the implementation arrive wrapped in InvocationTargetException,
		// unlike KokosService which unwraps them.
		methodToExecute.invoke(this, request, context);

	}

	public abstract void execute(Fun request, ExecutionContext context) throws Exception;
}

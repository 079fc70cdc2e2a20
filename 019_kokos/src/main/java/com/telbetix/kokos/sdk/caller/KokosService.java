/*
 * Dispatches a FUN to the public subclass method whose ServiceMethod annotation value equals the
 * FUN's function name, invoking it with the FUN and context. Before the lookup it stores printer,
 * stream, executor id and context for the write helpers. Through the tracking DAO it records
 * RUNNING, then either COMPLETED or FAILED.
 */
package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.FunStatus;
import com.telbetix.kokos.sdk.model.KokosException;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;
import com.telbetix.kokos.sdk.util.batch.BatchUtils;

import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Super class of all the NodeExecutor business logic implementations.
 *
 */
public abstract class KokosService extends AbstractStreamingService {

	protected String microExecutorId;

	protected ExecutionContext context;

	public void execute(Fun fun, ExecutionContext context, OutputStream out, TelbetixDataStructurePrinter printer, String microExecutorId) throws Throwable {
		this.printer = printer;
		this.out = out;
		this.microExecutorId = microExecutorId;
		this.context = context;

		BatchUtils.getTrackingDAO(context).trackFun(microExecutorId, context, fun, FunStatus.RUNNING, null);

		Method method = null;
		// getMethods lists public methods, inherited ones included, in no specified order, and the
		// first match wins; each matching method must accept (Fun, ExecutionContext) for the
		// reflective call to succeed.
		for (Method m : this.getClass().getMethods()) {
			if (m.isAnnotationPresent(ServiceMethod.class)) {
				ServiceMethod funMethod = m.getAnnotation(ServiceMethod.class);
				if (funMethod != null && funMethod.value().equals(fun.getFunction())) {
					method = m;
					break;
				}
			}
		}

		if (method == null) {
			// Example: function LIST on service X with no annotated match fails with "Method LIST
			// not declared for service X", which is tracked as FAILED before being thrown.
			KokosException e = new KokosException("Method " + fun.getFunction() + " not declared for service " + fun.getService());
			BatchUtils.getTrackingDAO(context).trackFun(microExecutorId, context, fun, FunStatus.FAILED, e);
			throw e;
		} else {
			try {
				method.invoke(this, fun, context);
			} catch (InvocationTargetException e) {
				BatchUtils.getTrackingDAO(context).trackFun(microExecutorId, context, fun, FunStatus.FAILED, e);
				throw e.getCause();
			}

		}

		BatchUtils.getTrackingDAO(context).trackFun(microExecutorId, context, fun, FunStatus.COMPLETED, null);
	}
	
}

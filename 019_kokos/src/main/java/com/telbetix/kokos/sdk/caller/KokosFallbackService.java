/*
 * Runs any FUN through one abstract execute(Fun, ExecutionContext) method instead of looking up
 * annotated per-function methods. The five-argument entry stores printer, stream, executor id and
 * context for the write helpers. It tracks the FUN as running, invokes the two-argument method by
 * reflection, and then tracks it as completed or failed.
 */
package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.FunStatus;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;
import com.telbetix.kokos.sdk.util.batch.BatchUtils;

import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Superclass for fallback services, which handle any FUN through a single method
 * instead of methods annotated per function.
 *
 */
public abstract class KokosFallbackService extends KokosService {

	/**
	 * write here the fallback service implementation.
	 * 
	 * @param fun
	 * @param context
	 */
	public abstract void execute(Fun fun, ExecutionContext context) throws Exception;

	public void execute(Fun fun, ExecutionContext context, OutputStream out, TelbetixDataStructurePrinter printer,
			String microExecutorId) throws Throwable {
		this.printer = printer;
		this.out = out;
		this.microExecutorId = microExecutorId;
		this.context = context;

		BatchUtils.getTrackingDAO(context).trackFun(microExecutorId, context, fun, FunStatus.RUNNING, null);

		Class<?>[] parameters = new Class<?>[] { Fun.class, ExecutionContext.class };

		try {
			// getMethod resolves the subclass's public override of the abstract method, and only
			// exceptions thrown inside that invoked method reach the FAILED tracking below.
			Method method = this.getClass().getMethod("execute", parameters);
			method.invoke(this, fun, context);
		} catch (InvocationTargetException e) {
			BatchUtils.getTrackingDAO(context).trackFun(microExecutorId, context, fun, FunStatus.FAILED, e);
			// Rethrowing the cause hands callers the business exception itself instead of the
			// reflection wrapper; COMPLETED is then not recorded.
			throw e.getCause();
		}

		BatchUtils.getTrackingDAO(context).trackFun(microExecutorId, context, fun, FunStatus.COMPLETED, null);
	}
}

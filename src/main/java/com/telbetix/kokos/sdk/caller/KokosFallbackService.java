/*
 * Base for a service whose one execute(Fun, ExecutionContext) handles a FUN without matching its
 * function name. The four-argument execute stores the printer and stream and takes the executor id
 * from the configuration singleton. It records RUNNING through the tracking DAO and invokes the
 * subclass method by reflection. It then records FAILED or COMPLETED before rethrowing or
 * returning.
 */
package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.FunStatus;
import com.telbetix.kokos.sdk.model.KokosException;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;
import com.telbetix.kokos.sdk.util.batch.BatchUtils;

import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class KokosFallbackService extends KokosService {

	@Override
	public void execute(Fun request, ExecutionContext context, OutputStream out, TelbetixDataStructurePrinter printer)
			throws Throwable {
		this.printer = printer;
		this.out = out;
		String microExecutorId = MicroExecutorBaseConfiguration.getInstance().getMicroExecutorId();

		// Tracked as KokosService.execute tracks a FUN: RUNNING, then FAILED or COMPLETED.
		BatchUtils.getTrackingDAO(context).trackFun(microExecutorId, context, request, FunStatus.RUNNING, null);
		Class<?>[] parameters = new Class<?>[] { Fun.class, ExecutionContext.class };
		Method methodToExecute = this.getClass().getMethod("execute", parameters);
		if (methodToExecute == null)
			throw new KokosException(
					"Method " + request.getFunction() + " not declared for service " + request.getService());
		try {
			methodToExecute.invoke(this, request, context);
		} catch (InvocationTargetException e) {
			// FAILED is recorded with the reflective wrapper, whose cause is the implementation's
			// own exception.
			BatchUtils.getTrackingDAO(context).trackFun(microExecutorId, context, request, FunStatus.FAILED, e);
			// The implementation's own exception is rethrown, as KokosService does.
			throw e.getCause();
		}
		// COMPLETED is recorded only when the invoked method returned normally.
		BatchUtils.getTrackingDAO(context).trackFun(microExecutorId, context, request, FunStatus.COMPLETED, null);
	}

	public abstract void execute(Fun request, ExecutionContext context) throws Exception;
}

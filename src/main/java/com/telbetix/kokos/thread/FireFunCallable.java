/*
 * Runs one Fun as a batch execution within a time limit taken from the batch configuration. Inside
 * the timed block it installs a new ServiceCaller on the context, tags the context with a fresh
 * batch id and then dispatches the Fun asynchronously. Exceptions from the dispatch are logged and
 * not propagated, so this callable's result carries no outcome and is null.
 */
package com.telbetix.kokos.thread;

import com.telbetix.kokos.config.KokosConfiguration;
import com.telbetix.kokos.sdk.caller.ServiceCaller;
import com.telbetix.kokos.sdk.caller.TimedExecutor;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.util.BatchFireFunUtils;

import java.util.UUID;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Callable for the execution of a GPE using the FIRE_FUN.
 */
public class FireFunCallable implements Callable<Void> {

	private Fun fun;

	private ExecutionContext executionContext;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(FireFunCallable.class);

	public FireFunCallable(Fun fun, ExecutionContext executionContext) {
		this.fun = fun;
		this.executionContext = executionContext;
	}

	@Override
	public Void call() throws Exception {
		// The timeout is read from the configuration on every call, not once when the callable is
		// built.
		int timeout = KokosConfiguration.getInstance().getBatch().getGpeExecutionTimeout();
		TimedExecutor.execute(() -> {
			executionContext.setServiceCaller(new ServiceCaller());
			// The id is the fun name, a plus sign, then a random UUID, so repeated runs of the
			// same fun get distinct ids.
			String batchId = BatchFireFunUtils.getFunName(fun) + '+' + UUID.randomUUID();
			BatchFireFunUtils.addBatchToExecutionContext(executionContext, batchId);
			try {

				// The ServiceCaller and batch id must already be set on the context here, before
				// the asynchronous dispatch.
				executionContext.executeFunAsync(fun);
			} catch (Exception e) {
				LOGGER.error("Error during dispatch fun: ", e);
			}
		}, timeout);
		return null;
	}

	public Fun getFun() {
		return fun;
	}

	public void setFun(Fun fun) {
		this.fun = fun;
	}

	public ExecutionContext getExecutionContext() {
		return executionContext;
	}

	public void setExecutionContext(ExecutionContext executionContext) {
		this.executionContext = executionContext;
	}

}

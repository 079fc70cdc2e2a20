package com.telbetix.kokos.thread;

import java.util.concurrent.ThreadFactory;

/**
 * ThreadFactory for the creation of new Thread for Batch executions.
 */
public class BatchThreadFactory implements ThreadFactory {

	/**
	 * Every thread from this factory gets the same name, so names do not tell batch threads apart.
	 */
	private static final String BATCH_THREAD_NAME = "batch-thread";

	@Override
	public Thread newThread(Runnable r) {
		return new Thread(r, BATCH_THREAD_NAME);
	}

}

package com.telbetix.as400.connector.operations;

import com.ibm.as400.access.AS400;
import com.telbetix.as400.connector.CredentialsConnectionPool;
import com.telbetix.as400.connector.conf.FunResponse;
import com.telbetix.as400.connector.exceptions.CommunicationException;
import com.telbetix.as400.telbetix.connector.Request;
import com.telbetix.as400.telbetix.connector.TelbetixConnectionHandler;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Talks to an open host session, by its id, over a pooled connection: a FUN is written to the
 * session's input queue and its answer read from the output queue.
 */
public class FunHandler {

	private static final ExecutorService EXECUTOR = Executors.newVirtualThreadPerTaskExecutor();
	private final CredentialsConnectionPool pool;

	public FunHandler(CredentialsConnectionPool pool) {
		this.pool = pool;
	}

	public CredentialsConnectionPool getPool() {
		return pool;
	}

	/**
	 * A null or non-positive timeout waits as long as the queue does; past the timeout (seconds) the
	 * connection is dropped, which ends the wait.
	 */
	public FunResponse invokeFun(String fun, String sessionId, Integer CCSID, Integer timeout) {
		AS400 as400 = pool.provideConnection();
		try {
			TelbetixConnectionHandler handler = attach(as400, sessionId, CCSID);
			Request request = new Request();
			request.setFun(fun);
			Future<String> response = EXECUTOR.submit(() -> {
				handler.writeToQueue(request);
				return handler.readFromQueue(request);
			});
			try {
				return new FunResponse(timeout == null || timeout <= 0 ? response.get() : response.get(timeout, TimeUnit.SECONDS));
			} catch (TimeoutException e) {
				as400.disconnectAllServices();
				throw new CommunicationException("No answer to " + fun + " within " + timeout + " seconds");
			}
		} catch (ExecutionException e) {
			throw new CommunicationException(e.getCause());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new CommunicationException(e);
		} finally {
			pool.close(as400);
		}
	}

	public void ping(String sessionId, Integer CCSID) {
		invokeFun("PING", sessionId, CCSID, null);
	}

	/**
	 * Ends the host session (JAJAC0 DIS) and its queues.
	 */
	public void disconnect(String sessionId, Integer CCSID) {
		AS400 as400 = pool.provideConnection();
		try {
			attach(as400, sessionId, CCSID).disconnect();
		} catch (Exception e) {
			throw new CommunicationException(e);
		} finally {
			pool.close(as400);
		}
	}

	private TelbetixConnectionHandler attach(AS400 as400, String sessionId, Integer CCSID) {
		TelbetixConnectionHandler handler = new TelbetixConnectionHandler();
		handler.setCCSID(CCSID);
		handler.attach(as400, sessionId);
		return handler;
	}
}

/*
 * Contract for sending a FUN with its context to be executed, with the result written to a stream.
 * Sending can be plain, with a timeout or asynchronous, and a setter for a service package name is
 * included.
 */
package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.io.OutputStream;

public interface IServiceCaller {

	void dispatch(Fun fun, ExecutionContext context, OutputStream out, boolean coreResponse) throws Exception;
	void dispatchWithTimeout(Fun fun, ExecutionContext context, OutputStream out, boolean coreResponse, Integer timeout) throws Exception;
	void dispatchAsync(Fun fun, ExecutionContext context, OutputStream out, boolean coreResponse) throws Exception;
	void changeServicePackage(String servicePackage);
	
}

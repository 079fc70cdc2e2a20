package com.telbetix.as400.telbetix.connector;

import com.telbetix.telbetix.connector.PreparedStatement;
import com.telbetix.telbetix.connector.TelbeTixException;

/**
 * A statement of a TelbetixConnection, bound to one FUN when prepared.
 */
public class TelbetixStatement implements PreparedStatement {

	private final TelbetixConnection connection;
	private final String fun;

	TelbetixStatement(TelbetixConnection connection, String fun) {
		this.connection = connection;
		this.fun = fun;
	}

	/**
	 * Runs the FUN given here, not the one bound when the statement was prepared.
	 */
	@Override
	public String executeFun(String fun) throws TelbeTixException {
		return connection.execute(fun);
	}

	/**
	 * Runs the FUN bound at construction.
	 */
	@Override
	public String executeFun() throws TelbeTixException {
		return connection.execute(fun);
	}

	@Override
	public void close() {
		// Nothing is held by a statement.
	}
}

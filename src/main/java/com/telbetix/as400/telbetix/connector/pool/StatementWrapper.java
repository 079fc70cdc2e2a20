/*
 * Logical handle of a plain statement. executeFun passes the FUN to the wrapped statement, and any
 * failure goes through checkAndFireConnectionError, so a connection-level error notifies the
 * pooled connection's listeners before it is rethrown.
 */
package com.telbetix.as400.telbetix.connector.pool;

import com.telbetix.telbetix.connector.Statement;
import com.telbetix.telbetix.connector.TelbeTixException;

/**
 * Logical handle of a statement of a pooled connection.
 */
public class StatementWrapper extends WrapperBase implements Statement {

	protected static StatementWrapper getInstance(PooledConnectionImpl pc, Statement statement) {
		return new StatementWrapper(pc, statement);
	}

	private final Statement statement;

	protected StatementWrapper(PooledConnectionImpl pc, Statement statement) {
		super(pc);
		this.statement = statement;
	}

	@Override
	public String executeFun(String fun) throws TelbeTixException {
		try {
			return statement.executeFun(fun);
		} catch (TelbeTixException e) {
			checkAndFireConnectionError(e);
			// Unreachable, since the call above always rethrows.
			return null;
		}
	}

	@Override
	public void close() throws TelbeTixException {
		// Closes only the wrapped statement, never the pooled connection.
		statement.close();
	}
}

/*
 * Logical handle of a prepared statement. executeFun delegates to the wrapped statement and sends
 * any TelbeTixException to checkAndFireConnectionError, which notifies the pool of connection
 * failures and then rethrows.
 */
package com.telbetix.as400.telbetix.connector.pool;

import com.telbetix.telbetix.connector.PreparedStatement;
import com.telbetix.telbetix.connector.TelbeTixException;

/**
 * Logical handle of a prepared statement of a pooled connection.
 */
public class PreparedStatementWrapper extends StatementWrapper implements PreparedStatement {

	protected static PreparedStatementWrapper getInstance(PooledConnectionImpl pc, PreparedStatement statement) {
		return new PreparedStatementWrapper(pc, statement);
	}

	private final PreparedStatement preparedStatement;

	protected PreparedStatementWrapper(PooledConnectionImpl pc, PreparedStatement statement) {
		super(pc, statement);
		this.preparedStatement = statement;
	}

	@Override
	public String executeFun() throws TelbeTixException {
		try {
			return preparedStatement.executeFun();
		} catch (TelbeTixException e) {
			checkAndFireConnectionError(e);
			// Never reached, because checkAndFireConnectionError always throws. The return is
			// needed only because the language cannot see that.
			return null;
		}
	}
}

/*
 * Builds and runs a commons-pool2 pool of connections, acting as both the pool's object factory
 * and the listener for connection events. init reads pool limits and connection settings from the
 * configuration, creates the GenericObjectPool with this instance as factory, and prepares the
 * datasource and validator. getConnection borrows from the pool; connectionClosed returns a
 * connection and connectionErrorOccurred invalidates it, which makes the pool call destroyObject.
 * init must run before any pool use, since the pool field starts out null.
 */
package com.telbetix.as400.telbetix.connector;

import com.telbetix.as400.telbetix.connector.pool.ClearObjectPool;
import com.telbetix.as400.telbetix.connector.pool.ConnectionPoolDatasource;
import com.telbetix.as400.telbetix.connector.pool.ConnectionPoolException;
import com.telbetix.as400.telbetix.connector.pool.PooledConnection;
import com.telbetix.telbetix.connector.Connection;
import com.telbetix.telbetix.connector.ConnectionFactory;
import com.telbetix.telbetix.connector.TelbetixConnectionException;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.slf4j.LoggerFactory;

@SuppressWarnings("deprecation")
public class ConnectionFactoryNoCdiImpl extends BasePooledObjectFactory<PooledConnection> implements ConnectionFactory, ConnectionEventListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Used both as the idle-eviction interval and as the longest borrow wait, so changing it moves
	 * both.
	 */
	private static final int A_MINUTE_IN_MILLIS = 60_000;
	private static final org.slf4j.Logger LOGGER = LoggerFactory.getLogger(ConnectionFactoryNoCdiImpl.class);
	/**
	 * Null until init runs, and every pool operation here goes through getObjectPool.
	 */
	private ObjectPool<PooledConnection> objectPool;
	protected Configuration configuration;
	private final int TIME_BETWEEN_EVICTION_RUNS_MILLIS = A_MINUTE_IN_MILLIS;
	private ConnectionValidator connectionValidator;
	private ConnectionPoolDatasource connectionPoolDatasource;

	public ConnectionFactoryNoCdiImpl() {
		// No operations
	}

	public ConnectionFactoryNoCdiImpl(Configuration configuration) {
		this.configuration = configuration;
		init();
	}

	public void clear(ClearObjectPool clearObjectPool) throws UnsupportedOperationException, Exception {
		getObjectPool().clear();
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public ConnectionValidator getConnectionValidator() {
		return connectionValidator;
	}

	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	/**
	 *
	 * La connessione esplicitamente chiusa dall'utilizzatore del
	 * connection pool, tipicamente mediante il blocco di codice con invocazione
	 * del "close" sull'oggetto connessione in un blocco di codice riservato
	 */
	@Override
	public void connectionClosed(ConnectionEvent event) {
		// The source is the PooledConnection that create registered this listener on; returning it
		// makes it available to the next borrow, and a pool refusal is rethrown unchecked.
		PooledConnection pooledConnection = (PooledConnection) event.getSource();
		try {
			getObjectPool().returnObject(pooledConnection);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * La connessione chiusa dopo un errore.
	 */
	@Override
	public void connectionErrorOccurred(ConnectionEvent event) {
		LOGGER.warn("Connection error occurred");
		PooledConnection pooledConnection = (PooledConnection) event.getSource();
		// Invalidating removes the connection from the pool and has the pool call destroyObject,
		// so it is never handed out again.
		try {
			// TODO: Chiudere la connessione?
			getObjectPool().invalidateObject(pooledConnection);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public PooledConnection create() throws TelbetixConnectionException {
		PooledConnection pooledConnection = connectionPoolDatasource.getPooledConnection();
		// This registration routes the user's close and any error back to connectionClosed and
		// connectionErrorOccurred, which is how borrowed connections return to the pool.
		pooledConnection.addConnectionEventListener(this);
		return pooledConnection;
	}

	// TODO: Aggiungere parametro per il JNDI name
	private ObjectPool<PooledConnection> createGenericObjectPool(Integer minIdle, Integer maxIdle, Integer maxTotal) {
		// Because this instance is the factory, the pool calls create, wrap, validateObject and
		// destroyObject on it.
		GenericObjectPool<PooledConnection> op = new GenericObjectPool<>(this);
		op.setTimeBetweenEvictionRunsMillis(TIME_BETWEEN_EVICTION_RUNS_MILLIS);
		// With testWhileIdle, each eviction run calls validateObject on idle connections and drops
		// those that fail.
		op.setTestWhileIdle(true);
		op.setMinIdle(minIdle);
		op.setMaxIdle(maxIdle);
		op.setMaxTotal(maxTotal);
		// When all maxTotal connections are in use, a borrow blocks for up to a minute and then
		// throws; getConnection wraps that in ConnectionPoolException.
		op.setMaxWaitMillis(A_MINUTE_IN_MILLIS);
		// A negative value tests ceil(idle / 1) objects per run, so with 5 idle connections all 5
		// are checked every minute.
		op.setNumTestsPerEvictionRun(-1);
		return op;
	}

	/**
	 *
	 * "close" the connection!
	 */
	@Override
	public void destroyObject(PooledObject<PooledConnection> obj) {
		LOGGER.trace("Destroing connection...");
		PooledConnection pooledConnection = obj.getObject();
		pooledConnection.close(); // Real close is done in this method
	}

	@Override
	public Connection getConnection() throws ConnectionPoolException {
		LOGGER.debug("Num active: " + this.getObjectPool().getNumActive());
		LOGGER.debug("Num idle: " + this.getObjectPool().getNumIdle());
		Connection connection = null;
		try {
			// The borrow either hands out an idle connection or makes a new one through create.
			// Only the inner Connection is returned, and its pooled wrapper stays counted as
			// active until connectionClosed returns it.
			connection = getObjectPool().borrowObject().getConnection();
		} catch (Exception e) {
			throw new ConnectionPoolException(e);
		}
		return connection;
	}

	protected ObjectPool<PooledConnection> getObjectPool() {
		return objectPool;
	}

	public void init() {
		// XXX: Migliorare la validazione
		Configuration configuration = getConfiguration();

		// Defaults apply when a limit is null: 0 minimum idle, 8 maximum idle, 16 in total. For
		// example, setting only maxTotal=4 gives minIdle 0, maxIdle 8, maxTotal 4.
		Integer minIdle = 0;
		if (null != getConfiguration().getMinIdle())
			minIdle = getConfiguration().getMinIdle();
		Integer maxIdle = 8;
		if (null != getConfiguration().getMaxIdle())
			maxIdle = getConfiguration().getMaxIdle();
		Integer maxTotal = 16;
		if (null != getConfiguration().getMaxTotal())
			maxTotal = getConfiguration().getMaxTotal();
		setObjectPool(createGenericObjectPool(minIdle, maxIdle, maxTotal));
		// create draws every new connection from this datasource, and its settings are copied only
		// here, so configuration changes after init do not reach it.
		connectionPoolDatasource = new ConnectionPoolDatasource();
		connectionPoolDatasource.setServerName(configuration.getServerName());
		connectionPoolDatasource.setUser(configuration.getUserName());
		connectionPoolDatasource.setPassword(configuration.getPassword());

		connectionPoolDatasource.setEnv(configuration.getEnvironment());
	    connectionPoolDatasource.setCCSID(configuration.getCCSID());
	    connectionPoolDatasource.setSslStatus(configuration.getSslStatus());
	    connectionPoolDatasource.setLogger(configuration.getLogger());

		// Used by validateObject during idle eviction runs.
		connectionValidator = new ConnectionValidator();
	}

	private void setObjectPool(ObjectPool<PooledConnection> objectPool) {
		this.objectPool = objectPool;
	}

	public void shutdown() {
		try {
			ObjectPool<PooledConnection> pool = getObjectPool();
			// Clearing destroys idle connections through destroyObject before close stops the
			// pool; any failure is only printed, so shutdown itself does not throw.
			pool.clear();
			pool.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Lancia una query sulla connessione per validare la stessa
	 * TODO: aggiungere una query di validazione nella configurazione
	 */
	@Override
	public boolean validateObject(PooledObject<PooledConnection> obj) {
		LOGGER.debug("Validating connection");
		// Returning false makes the eviction run destroy the connection, after which the pool
		// refills toward minIdle.
		return connectionValidator.test(obj.getObject().getConnection());
	}

	@Override
	public PooledObject<PooledConnection> wrap(PooledConnection obj) {
		// The DefaultPooledObject wrapper carries the pool's state and timestamps for each
		// connection; BasePooledObjectFactory pairs it with create when making objects.
		return new DefaultPooledObject<>(obj);
	}

}

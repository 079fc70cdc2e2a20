package com.telbetix.dbnative

/**
 * Configuration for the connection pool.
 */
data class PoolConfig @JvmOverloads constructor(
    /** Maximum number of connections in the pool. Default: 10. */
    val maximumPoolSize: Int = 10,

    /** Minimum number of idle connections kept in the pool. Default: 2. */
    val minimumIdle: Int = 2,

    /** Maximum time (ms) to wait for a connection from the pool. Default: 30_000 (30s). */
    val connectionTimeoutMs: Long = 30_000L,

    /** Maximum time (ms) a connection can be idle before being evicted. Default: 600_000 (10 min). */
    val idleTimeoutMs: Long = 600_000L,

    /** Maximum lifetime (ms) of a connection in the pool. Default: 1_800_000 (30 min). */
    val maxLifetimeMs: Long = 1_800_000L,

    /** Query used to validate connections. Default: null. */
    val connectionTestQuery: String? = null,

    /** Keepalive interval (ms) for idle connections. Default: 0. */
    val keepaliveTimeMs: Long = 0L,
)

/* Stand-in for the RPG interpreter's native database access (not served by any registry): only what the callers use. */
package com.telbetix.dbnative;

/**
 * The connection pool of a database. The same class stands in part 007 as Kotlin
 * (007_telbetix/.../dbnative/PoolConfig.kt), which the build leaves out.
 */
public record PoolConfig(int maximumPoolSize, int minimumIdle, long connectionTimeoutMs, long idleTimeoutMs, long maxLifetimeMs,
                         String connectionTestQuery, long keepaliveTimeMs) {
}

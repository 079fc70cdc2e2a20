package com.telbetix.kokos.cachejdbcdriver;

public interface CacheManager {
    
    CachedResultSet getCachedResult(String query);
    
    void cacheResult(String query, CachedResultSet cachedResult);
    
    void clearCache();
    
    /**
     * Only statements starting with "select " or "(select " are cached. The trailing space means a
     * SELECT followed by a newline or tab is not.
     */
    default boolean shouldCache(String sql) {
        if (sql == null || sql.trim().isEmpty()) {
            return false;
        }
        String normalizedSql = sql.trim().toLowerCase();
        // Rules for caching
        return normalizedSql.startsWith("select ") || normalizedSql.startsWith("(select ");    
    }

    /**
     * Whitespace is collapsed and case is lowered, so "SELECT  a" and "select a" share one key.
     * String literals ('...') are kept as written.
     */
    default String normalizeQuery(String sql) {
        if (sql == null) {
            return null;
        }
        
        // Remove extra spaces and convert to lowercase, outside the string literals
        String[] parts = sql.trim().split("'", -1);
        for (int i = 0; i < parts.length; i += 2) {
            parts[i] = parts[i].replaceAll("\\s+", " ").toLowerCase();
        }
        return String.join("'", parts);
    }
}

/*
 * Registers a JDBC driver for URLs that start with jdbc:cache: and turns each such URL into a
 * CacheConnection. Loading the class runs the static block, which registers one driver instance
 * with DriverManager and fills a table that maps URL prefixes to driver classes, from a classpath
 * resource or from built-in defaults. connect parses the URL into a ConnectionInfo holding the
 * backend URL, cache mode, cache path and the onUpdate property. It then loads the backend driver
 * class mapped to the backend's subprotocol and passes the user and password properties on.
 * ConnectionInfo is an immutable holder given to the connection and passed on to its statements.
 */
package com.telbetix.kokos.cachejdbcdriver;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class CacheJdbcDriver implements Driver {
    
    public static final String CACHE_DRIVER_PREFIX = "jdbc:cache:";
    public static final String MEMORY_CACHE_MODE = "memory";
    public static final String FILE_CACHE_MODE_PREFIX = "file:";
    
    public enum CacheMode {
        MEMORY, FILE
    }

    public enum OnUpdateMode {
        REFRESH, ERR;
        
        /**
         * A missing property yields ERR. Any other text is upper-cased and must name a constant:
         * "refresh" gives REFRESH, and an unknown value makes valueOf throw
         * IllegalArgumentException.
         */
        public static OnUpdateMode fromString(String mode) {
            if (mode == null) {
                return ERR; // Default behavior
            }
            return OnUpdateMode.valueOf(mode.toUpperCase());
        }
    }
    
    private static final int MAJOR_VERSION = 1;
    private static final int MINOR_VERSION = 0;

    private static final String DRIVER_MAPPINGS_FILE = "/jdbc-driver-mappings.properties";
    /**
     * Static, so every driver instance shares it. Only the static block writes it, through
     * loadDriverMappings, and findDriverClassName reads it.
     */
    private static final Properties driverMappings = new Properties();
    
    static {
        try {
            // Registration happens before the mappings load. A SQLException from registration is
            // rethrown unchecked, which makes class initialisation fail.
            DriverManager.registerDriver(new CacheJdbcDriver());
            loadDriverMappings();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to register CacheJdbcDriver", e);
        }
    }
    
    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            // Returning null for a URL without the prefix lets DriverManager try its other
            // registered drivers, as the Driver contract expects.
            return null;
        }
        
        ConnectionInfo connectionInfo = parseConnectionString(url, info);
        // Loads the backend driver class now, before the connection exists, so that the later
        // DriverManager.getConnection call in CacheConnection can find the driver.
        loadBackendDriver(connectionInfo.getBackendConnectionString());

        String user = info.getProperty("user");
        String password = info.getProperty("password");
        
        return new CacheConnection(connectionInfo, user, password);
    }
    
    @Override
    public boolean acceptsURL(String url) throws SQLException {
        return url != null && url.startsWith(CACHE_DRIVER_PREFIX);
    }
    
    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return new DriverPropertyInfo[0];
    }
    
    @Override
    public int getMajorVersion() {
        return MAJOR_VERSION;
    }
    
    @Override
    public int getMinorVersion() {
        return MINOR_VERSION;
    }
    
    @Override
    public boolean jdbcCompliant() {
        return false;
    }
    
    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("Parent logger not supported");
    }
    
    /**
     * Memory mode is tested first, on the suffix ":memory": jdbc:cache:jdbc:h2:mem:t:memory gives
     * backend jdbc:h2:mem:t. Otherwise the last ":file:" splits the string:
     * jdbc:cache:jdbc:h2:mem:t:file:cache/dir gives backend jdbc:h2:mem:t and path cache/dir.
     * Because the suffix test comes first, a file path that ends in ":memory" is read as memory
     * mode.
     */
    private ConnectionInfo parseConnectionString(String url, Properties info) throws SQLException {
        if (!url.startsWith(CACHE_DRIVER_PREFIX)) {
            throw new SQLException("Invalid URL format. Expected: " + CACHE_DRIVER_PREFIX);
        }
        
        String remainder = url.substring(CACHE_DRIVER_PREFIX.length());
        
        // Find the cache mode at the end
        String backendConnectionString;
        String cacheMode;
        
        if (remainder.endsWith(":" + MEMORY_CACHE_MODE)) {
            // Memory mode
            backendConnectionString = remainder.substring(0, remainder.length() - (":" + MEMORY_CACHE_MODE).length());
            cacheMode = MEMORY_CACHE_MODE;
        } else {
            // Look for file mode - find the last occurrence of ":file:"
            int filePatternIndex = remainder.lastIndexOf(":file:");
            if (filePatternIndex == -1) {
                throw new SQLException("Invalid URL format. Missing cache mode. Expected: " + CACHE_DRIVER_PREFIX + "<backend_connection_string>:<cache_mode>");
            }
            
            backendConnectionString = remainder.substring(0, filePatternIndex);
            cacheMode = remainder.substring(filePatternIndex + 1); // +1 to skip the ':'
        }
        
        if (backendConnectionString.isEmpty()) {
            throw new SQLException("Backend connection string cannot be empty");
        }
        
        if (cacheMode.isEmpty()) {
            throw new SQLException("Cache mode cannot be empty");
        }
        
        CacheMode mode;
        String cachePath = null;
        
        if (MEMORY_CACHE_MODE.equals(cacheMode)) {
            mode = CacheMode.MEMORY;
        } else if (cacheMode.startsWith(FILE_CACHE_MODE_PREFIX)) {
            mode = CacheMode.FILE;
            cachePath = cacheMode.substring(FILE_CACHE_MODE_PREFIX.length());
            // A URL that ends in ":file:" leaves an empty path and is rejected here.
            if (cachePath.isEmpty()) {
                throw new SQLException("File cache path cannot be empty");
            }
        } else {
            throw new SQLException("Invalid cache mode: " + cacheMode + ". Expected 'memory' or 'file:<path>'");
        }
        
        // onUpdate comes from the connect properties, not from the URL. Without it, fromString
        // yields ERR.
        return new ConnectionInfo(backendConnectionString, mode, cachePath, 
            OnUpdateMode.fromString(info.getProperty("onUpdate")));
    }
    
    private static void loadDriverMappings() {
        // A resource that is found is loaded as written, and the built-in defaults are not added
        // to it. The defaults are used only when the resource is absent or reading it throws
        // IOException.
        try (InputStream inputStream = CacheJdbcDriver.class.getResourceAsStream(DRIVER_MAPPINGS_FILE)) {
            if (inputStream != null) {
                driverMappings.load(inputStream);
            } else {
                loadDefaultDriverMappings();
            }
        } catch (IOException e) {
            // If file cannot be loaded, use default mappings
            System.err.println("Warning: Could not load JDBC driver mappings from " + DRIVER_MAPPINGS_FILE + 
                             ". Using default mappings. Error: " + e.getMessage());
            loadDefaultDriverMappings();
        }
    }
    
    /**
     * Each key is "jdbc:" plus the subprotocol, the same form findDriverClassName builds for its
     * lookup.
     */
    private static void loadDefaultDriverMappings() {
        driverMappings.setProperty("jdbc:h2", "org.h2.Driver");
        driverMappings.setProperty("jdbc:mysql", "com.mysql.cj.jdbc.Driver");
        driverMappings.setProperty("jdbc:postgresql", "org.postgresql.Driver");
        driverMappings.setProperty("jdbc:oracle", "oracle.jdbc.driver.OracleDriver");
        driverMappings.setProperty("jdbc:sqlserver", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
        driverMappings.setProperty("jdbc:sqlite", "org.sqlite.JDBC");
        driverMappings.setProperty("jdbc:derby", "org.apache.derby.jdbc.EmbeddedDriver");
        driverMappings.setProperty("jdbc:db2", "com.ibm.db2.jcc.DB2Driver");
        driverMappings.setProperty("jdbc:mariadb", "org.mariadb.jdbc.Driver");
        driverMappings.setProperty("jdbc:hsqldb", "org.hsqldb.jdbc.JDBCDriver");
        driverMappings.setProperty("jdbc:as400", "com.ibm.as400.access.AS400JDBCDriver");
    }
    
    private void loadBackendDriver(String backendUrl) throws SQLException {
        try {
            String driverClassName = findDriverClassName(backendUrl);
            
            if (driverClassName != null) {
                // Class.forName runs the driver's static initialiser, which by JDBC convention
                // registers the driver with DriverManager. URLs with no mapping skip this step and
                // rely on drivers that are already registered.
                Class.forName(driverClassName);
            }
        } catch (ClassNotFoundException e) {
            throw new SQLException("Backend driver not found for URL: " + backendUrl + 
                ". Make sure the appropriate JDBC driver is in the classpath.", e);
        }
    }
    
    private String findDriverClassName(String jdbcUrl) {
        if (jdbcUrl == null || !jdbcUrl.startsWith("jdbc:")) {
            return null;
        }
        
        // Extract the database type from the URL
        String[] parts = jdbcUrl.split(":", 3);
        if (parts.length >= 2) {
            String dbType = parts[1];
            String propertyKey = "jdbc:" + dbType;
            return driverMappings.getProperty(propertyKey);
        }
        
        return null;
    }
    
    public static class ConnectionInfo {
        private final String backendConnectionString;
        private final CacheMode cacheMode;
        private final String cachePath;
        private final OnUpdateMode onUpdateMode;
        
        public ConnectionInfo(String backendConnectionString, CacheMode cacheMode, String cachePath) {
            // Defaults to REFRESH, whereas connect without an onUpdate property yields ERR through
            // fromString.
            this(backendConnectionString, cacheMode, cachePath, OnUpdateMode.REFRESH);
        }
        
        public ConnectionInfo(String backendConnectionString, CacheMode cacheMode, String cachePath, OnUpdateMode onUpdateMode) {
            this.backendConnectionString = backendConnectionString;
            this.cacheMode = cacheMode;
            this.cachePath = cachePath;
            this.onUpdateMode = onUpdateMode;
        }
        
        public String getBackendConnectionString() {
            return backendConnectionString;
        }
        
        public CacheMode getCacheMode() {
            return cacheMode;
        }
        
        public String getCachePath() {
            return cachePath;
        }

        public OnUpdateMode getOnUpdateMode() {
            return onUpdateMode;
        }
    }
}

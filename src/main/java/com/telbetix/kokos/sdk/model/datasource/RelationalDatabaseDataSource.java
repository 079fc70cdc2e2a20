package com.telbetix.kokos.sdk.model.datasource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.variable.VariableManager;

import java.util.HashMap;
import java.util.Map;

/**
 * A relational database reached through JDBC; the URI has no "jdbc:" prefix, e.g.
 * postgresql://host:5432/db, and its scheme chooses the driver.
 */
public class RelationalDatabaseDataSource extends DataSource {

    /**
     * JDBC drivers by URI scheme.
     */
    public enum JDBCDriver {
        postgresql("org.postgresql.Driver"),
        mariadb("org.mariadb.jdbc.Driver"),
        mysql("com.mysql.cj.jdbc.Driver"),
        as400("com.ibm.as400.access.AS400JDBCDriver"),
        db2("com.ibm.db2.jcc.DB2Driver"),
        sqlserver("com.microsoft.sqlserver.jdbc.SQLServerDriver"),
        oracle("oracle.jdbc.OracleDriver"),
        h2("org.h2.Driver"),
        hsqldb("org.hsqldb.jdbc.JDBCDriver");

        public final String driverClassName;

        JDBCDriver(String driverClassName) {
            this.driverClassName = driverClassName;
        }

        /**
         * The driver of a URI scheme, or null for a scheme with no known driver.
         */
        public static JDBCDriver getDriverClassName(String scheme) {
            for (JDBCDriver driver : values()) {
                if (driver.name().equalsIgnoreCase(scheme)) {
                    return driver;
                }
            }
            return null;
        }
    }

    @JsonProperty("uri")
    private String uri;

    @JsonProperty("username")
    private String username;

    @JsonProperty("password")
    private String password;

    @JsonProperty("driver")
    private String driver;

    @JsonProperty("properties")
    private Map<String, String> properties = new HashMap<>();

    public RelationalDatabaseDataSource() {
        setType(DataSourceType.RELATIONAL_DATABASE);
    }

    @Override
    public void resolveVariables(Map<String, String> kokosVariables) {
        uri = uri != null ? VariableManager.resolve(uri, kokosVariables) : null;
        username = username != null ? VariableManager.resolve(username, kokosVariables) : null;
        password = password != null ? VariableManager.resolve(password, kokosVariables) : null;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    @JsonProperty("pool")
    private DataSourcePoolConfig pool;

    /** The connection pool settings of the "pool" section, or null without one. */
    public DataSourcePoolConfig getPool() {
        return pool;
    }
}

package com.telbetix.kokos.sdk.model.datasource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.variable.VariableManager;

import java.util.Map;

/**
 * A key-value database (Redis): a URI such as redis://user:password@host:6379/0, from which host,
 * port, credentials and database number are taken.
 */
public class KeyValueDatabaseDataSource extends DataSource {

    @JsonProperty("uri")
    private String uri;

    @JsonProperty("host")
    private String host;

    @JsonProperty("port")
    private String port;

    @JsonProperty("user")
    private String user;

    @JsonProperty("password")
    private String password;

    @JsonProperty("database")
    private String database;

    public KeyValueDatabaseDataSource() {
        setType(DataSourceType.KEY_VALUE_DATABASE);
    }

    @Override
    public void resolveVariables(Map<String, String> kokosVariables) {
        uri = uri != null ? VariableManager.resolve(uri, kokosVariables) : null;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }
}

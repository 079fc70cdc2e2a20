package com.telbetix.kokos.sdk.model.datasource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.variable.VariableManager;

import java.util.Map;

/**
 * A message broker (RabbitMQ), reached through an AMQP URI such as amqp://user:password@host:5672.
 */
public class MessageBrokerDataSource extends DataSource {

    @JsonProperty("uri")
    private String uri;

    public MessageBrokerDataSource() {
        setType(DataSourceType.MESSAGE_BROKER);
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
}

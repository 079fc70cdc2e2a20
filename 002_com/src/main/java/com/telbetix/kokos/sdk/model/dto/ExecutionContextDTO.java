/*
 * Carries the user, application, locale, batch context and debug flag that an operation runs with,
 * mapped to JSON by Jackson with unknown keys ignored and null values omitted.
 */
package com.telbetix.kokos.sdk.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The core object rapresentation from which an operation is executed
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExecutionContextDTO {

    @JsonProperty("user")
    private KokosUserDTO user;

    @JsonProperty("app")
    private AppDTO app;

    @JsonProperty("locale")
    private String locale;

    @JsonProperty("batchContext")
    private BatchContextDTO batchContext;

    @JsonProperty("debug")
    private Boolean debug;

    /**
     * Every field except debug gets a default here, with locale "en", so a fresh context writes
     * user, app, locale and batchContext but leaves debug out. When Jackson reads JSON that lacks
     * one of these keys, the default from this constructor stays in place.
     */
    public ExecutionContextDTO() {
        this.user = new KokosUserDTO();
        this.app = new AppDTO();
        this.locale = "en";
        this.batchContext = new BatchContextDTO();
    }

    public KokosUserDTO getUser() {
        return this.user;
    }

    public void setUser(KokosUserDTO user) {
        this.user = user;
    }

    public AppDTO getApp() {
        return this.app;
    }

    public void setApp(AppDTO app) {
        this.app = app;
    }

    public String getLocale() {
        return this.locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public BatchContextDTO getBatchContext() {
        return this.batchContext;
    }

    public void setBatchContext(BatchContextDTO batchContext) {
        this.batchContext = batchContext;
    }

    /**
     * Returns null until set, so unboxing it into a boolean throws.
     */
    public Boolean getDebug() {
        return this.debug;
    }

    public void setDebug(Boolean debug) {
        this.debug = debug;
    }

}

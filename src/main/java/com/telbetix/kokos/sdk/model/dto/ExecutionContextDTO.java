/*
 * Bundles who runs a call, in which app, with which locale and with which batch state into one
 * JSON object. User, app and batch context default to fresh objects and locale to en, so a JSON
 * object lacking those keys still yields them; debug and version stay null unless set and are then
 * left out on write.
 */
package com.telbetix.kokos.sdk.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExecutionContextDTO {
    @JsonProperty("user")
    private KokosUserDTO user = new KokosUserDTO();

    @JsonProperty("app")
    private AppDTO app = new AppDTO();

    @JsonProperty("locale")
    private String locale = "en";

    @JsonProperty("batchContext")
    private BatchContextDTO batchContext = new BatchContextDTO();

    /**
     * Boxed Boolean so that an unset flag stays null and is dropped from the JSON, which keeps it
     * apart from an explicit false.
     */
    @JsonProperty("debug")
    private Boolean debug;

    @JsonProperty("version")
    private String version;

    public KokosUserDTO getUser() {
        return user;
    }

    public void setUser(KokosUserDTO user) {
        this.user = user;
    }

    public AppDTO getApp() {
        return app;
    }

    public void setApp(AppDTO app) {
        this.app = app;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public BatchContextDTO getBatchContext() {
        return batchContext;
    }

    public void setBatchContext(BatchContextDTO batchContext) {
        this.batchContext = batchContext;
    }

    public Boolean getDebug() {
        return debug;
    }

    public void setDebug(Boolean debug) {
        this.debug = debug;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}

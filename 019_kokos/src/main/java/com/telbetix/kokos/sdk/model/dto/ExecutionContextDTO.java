/*
 * Bundles the user, app, locale and batch context of one execution for JSON transfer. The copy
 * constructor turns each part of an ExecutionContext into its DTO, handing nested conversion to
 * AppDTO and the other DTO constructors; fields left null are omitted on write.
 */
package com.telbetix.kokos.sdk.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.model.ExecutionContext;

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

    public ExecutionContextDTO() {
    }

    public ExecutionContextDTO(ExecutionContext executionContext) {
        this.user = new KokosUserDTO(executionContext.getUser());
        this.app = new AppDTO(executionContext.getApp());
        // Copied as is; a null locale replaces the "en" default, and the key is then omitted on
        // write.
        this.locale = executionContext.getLocale();
        this.batchContext = new BatchContextDTO(executionContext.getBatchContext());
    }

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

}

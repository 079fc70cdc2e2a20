/*
 * Holds one materialized FUN run as a plain bean. Each field is set and read through its own
 * getter and setter pair with no checks, so any field stays null until it is set.
 */
package com.telbetix.kokos.model;

import java.time.LocalDateTime;

/**
 * A materialized FUN execution as stored in MongoDB: its id, owner, app, status, result or error,
 * and the time of its last execution (the TTL field).
 */
public class MaterializedFunJob {

    private String materializedFunId;
    private String user;
    private String app;
    /**
     * The status is a free string, and no value set restricts what it may hold.
     */
    private String status;
    /**
     * The result is typed Object, so any value can be stored here as it is given.
     */
    private Object result;
    private String errorMessage;
    /**
     * LocalDateTime carries no zone, so which instant this means depends on the clock of whoever
     * set it.
     */
    private LocalDateTime lastExecution;

    public String getMaterializedFunId() {
        return materializedFunId;
    }

    public void setMaterializedFunId(String materializedFunId) {
        this.materializedFunId = materializedFunId;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public LocalDateTime getLastExecution() {
        return lastExecution;
    }

    public void setLastExecution(LocalDateTime lastExecution) {
        this.lastExecution = lastExecution;
    }
}

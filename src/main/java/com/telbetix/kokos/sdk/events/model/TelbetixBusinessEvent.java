/*
 * Immutable business event carried as JSON. Jackson builds it through the annotated eight-argument
 * constructor, matching each property by name and skipping unknown ones. The seven-argument
 * constructor is for code that creates events itself and leaves source null. Source and timestamp
 * are stored in BaseEvent, and both constructors pass the given values through instead of taking
 * the current time.
 */
package com.telbetix.kokos.sdk.events.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A business event (an entity created, updated, deleted…) sent to telbetixBusinessEvtExchange:
 * its type (e.g. "CLI_CREATE"), the app and user that caused it, the object class and code, and
 * its data as a JSON string.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TelbetixBusinessEvent extends BaseEvent {

    private final String eventType;
    private final String app;
    private final String user;
    private final String objClass;
    private final String objCode;
    private final String data;

    public TelbetixBusinessEvent(String eventType, String app, String user, Long timestamp, String objClass, String objCode, String data) {
        // Delegates with a null source. The timestamp is kept as given, so a null timestamp stays
        // null here.
        this(eventType, app, user, timestamp, objClass, objCode, data, null);
    }

    @JsonCreator
    public TelbetixBusinessEvent(
            @JsonProperty("eventType") String eventType,
            @JsonProperty("app") String app,
            @JsonProperty("user") String user,
            @JsonProperty("timestamp") Long timestamp,
            @JsonProperty("objClass") String objClass,
            @JsonProperty("objCode") String objCode,
            @JsonProperty("data") String data,
            @JsonProperty("source") String source) {
        // This uses the two-argument BaseEvent constructor, so an incoming JSON event without a
        // timestamp keeps null rather than the time it was read.
        super(source, timestamp);
        this.eventType = eventType;
        this.app = app;
        this.user = user;
        this.objClass = objClass;
        this.objCode = objCode;
        this.data = data;
    }

    public String getEventType() {
        return eventType;
    }

    public String getApp() {
        return app;
    }

    public String getUser() {
        return user;
    }

    public String getObjClass() {
        return objClass;
    }

    public String getObjCode() {
        return objCode;
    }

    public String getData() {
        return data;
    }
}

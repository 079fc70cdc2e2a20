/*
 * An event that carries the logged-out user on top of BaseEvent's source and timestamp, and
 * Jackson can rebuild it from JSON.
 */
package com.telbetix.kokos.sdk.events.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.model.KokosUser;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LogoutEvent extends BaseEvent {
    private KokosUser user;

    /**
     * Leaves the timestamp to BaseEvent's one-argument constructor.
     */
    public LogoutEvent(String source, KokosUser user) {
        super(source);
        this.user = user;
    }

    /**
     * Jackson uses this constructor, so JSON with source, timestamp and user rebuilds the event
     * with its stored timestamp; other properties are ignored.
     */
    @JsonCreator
    public LogoutEvent(
            @JsonProperty("source") String source,
            @JsonProperty("timestamp") Long timestamp,
            @JsonProperty("user") KokosUser user
    ) {
        super(source, timestamp);
        this.user = user;
    }

    public KokosUser getUser() {
        return user;
    }

    public void setUser(KokosUser user) {
        this.user = user;
    }

    @Override
    public String toString() {
        return "LogoutEvent{" +
                "source='" + this.getSource() + '\'' +
                ", timestamp=" + this.getTimestamp() +
                ", user=" + user +
                '}';
    }
}

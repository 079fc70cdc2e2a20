/*
 * Jackson-bound sender configuration that holds only its id. Other keys in the file are ignored
 * instead of failing the read.
 */
package com.telbetix.kokos.sdk.events.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A command sender's configuration, read from kokos-senders/&lt;environment&gt;/&lt;id&gt;.yaml.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SenderConfig {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}

package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A component of a page section: its type (e.g. LAB, JSO), title, the data it shows and the FUN
 * that loads it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SectionComponent extends DynamicAttributeMap {

    @JsonProperty("type")
    private String type;

    @JsonProperty("title")
    private String title;

    @JsonProperty("data")
    private TelbetixDataStructure data;

    @JsonProperty("fun")
    private String fun;

    public void setType(String type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setData(TelbetixDataStructure data) {
        this.data = data;
    }

    public void setFun(String fun) {
        this.fun = fun;
    }
}

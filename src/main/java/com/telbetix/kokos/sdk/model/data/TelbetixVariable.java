package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A variable a data structure hands to its client: name, type and value.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixVariable {

    @JsonProperty("name")
    private String name;

    @JsonProperty("type")
    private TelbetixVariableType type;

    @JsonProperty("value")
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TelbetixVariableType getType() {
        return type;
    }

    public void setType(TelbetixVariableType type) {
        this.type = type;
    }

    /**
     * The scope by its name, in any case (e.g. "sch").
     */
    @JsonIgnore
    public void setType(String type) {
        this.type = type == null ? null : TelbetixVariableType.valueOf(type.trim().toUpperCase());
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The scope of a variable: the page (SCH), the sub-page (SSC), the section (SEC), the loop (LOO)
     * or the component (COM). Written in lower case.
     */
    public enum TelbetixVariableType {
        SCH, SSC, SEC, LOO, COM;

        @JsonValue
        public String code() {
            return name().toLowerCase();
        }
    }
}

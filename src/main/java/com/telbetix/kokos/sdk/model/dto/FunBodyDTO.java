/*
 * Holds the string parts of a call body, each mapped to its JSON key: component plus the uppercase
 * keys P, INPUT, SG, SS, G, CRO and NOTIFY. Unknown keys are ignored, and FunDTO extends this
 * class and prints each non-blank part in its toString.
 */
package com.telbetix.kokos.sdk.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FunBodyDTO {
    @JsonProperty("component")
    private String component;
    @JsonProperty("P")
    private String p;
    @JsonProperty("INPUT")
    private String input;
    @JsonProperty("SG")
    private String sg;
    @JsonProperty("SS")
    private String ss;
    @JsonProperty("G")
    private String g;
    @JsonProperty("CRO")
    private String cro;

    @JsonProperty("NOTIFY")
    private String notify;

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getP() {
        return p;
    }

    public void setP(String p) {
        this.p = p;
    }

    public String getINPUT() {
        return input;
    }

    public void setINPUT(String input) {
        this.input = input;
    }

    public String getSG() {
        return sg;
    }

    public void setSG(String sg) {
        this.sg = sg;
    }

    public String getSS() {
        return ss;
    }

    public void setSS(String ss) {
        this.ss = ss;
    }

    public String getG() {
        return g;
    }

    public void setG(String g) {
        this.g = g;
    }

    public String getCRO() {
        return cro;
    }

    public void setCRO(String cro) {
        this.cro = cro;
    }

    public String getNOTIFY() {
        return notify;
    }

    public void setNOTIFY(String notify) {
        this.notify = notify;
    }
}

/*
 * Describes one column of tabular data for JSON exchange: a code, text, a graph component, a
 * tooltip flag and several short string properties. Unknown JSON keys are ignored, and null
 * properties are left out when writing. The primitive tooltip is always written. Two derived
 * getters split ogg into a type prefix and a parameter, and both are excluded from JSON.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixColumn {

    @JsonProperty("code")
    private String code;

    @JsonProperty("text")
    private String text;

    @JsonProperty("lun")
    private String lun;

    @JsonProperty("cmp")
    private String cmp;

    @JsonProperty("tooltip")
    private boolean tooltip;

    @JsonProperty("graphComp")
    private TelbetixGraphComp graphComp;

    @JsonProperty("fill")
    private String fill;

    @JsonProperty("ogg")
    private String ogg;

    /**
     * Read and written under the upper-case key IO, not io.
     */
    @JsonProperty("IO")
    private String io;

    @JsonProperty("canonicalForm")
    private String canonicalForm;

    @JsonProperty("extension")
    private String extension;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLun() {
        return lun;
    }

    public void setLun(String lun) {
        this.lun = lun;
    }

    public String getCmp() {
        return cmp;
    }

    public void setCmp(String cmp) {
        this.cmp = cmp;
    }

    public boolean isTooltip() {
        return tooltip;
    }

    public void setTooltip(boolean tooltip) {
        this.tooltip = tooltip;
    }

    public String getFill() {
        return fill;
    }

    public void setFill(String fill) {
        this.fill = fill;
    }

    public String getOgg() {
        return ogg;
    }

    public void setOgg(String ogg) {
        this.ogg = ogg;
    }

    public String getIo() {
        return io;
    }

    public void setIo(String io) {
        this.io = io;
    }

    public TelbetixGraphComp getGraphComp() {
        return graphComp;
    }

    public void setGraphComp(TelbetixGraphComp graphComp) {
        this.graphComp = graphComp;
    }

    public String getCanonicalForm() {
        return canonicalForm;
    }

    public void setCanonicalForm(String canonicalForm) {
        this.canonicalForm = canonicalForm;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    @JsonIgnore
    public String getObjType() {
        if(this.ogg != null) {
            return this.ogg.length() > 1 ? this.ogg.substring(0, 2) : this.ogg;
        } else {
            return "";
        }
    }

    @JsonIgnore
    public String getObjParameter() {
        // Returns what follows the first two characters. It returns an empty string when ogg is
        // null or at most two long. For example, "ABxyz" gives "xyz" and "AB" gives "".
        return (this.ogg != null && this.ogg.length() > 2) ? this.ogg.substring(2) : "";
    }
}

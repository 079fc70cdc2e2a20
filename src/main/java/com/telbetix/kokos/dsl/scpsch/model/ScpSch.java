package com.telbetix.kokos.dsl.scpsch.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A page script read from SCP_SCH: the member it comes from, the (sub) page name and its lines.
 */
public class ScpSch {

    /**
     * SCH.D uses this as the main file that a sub-schema function points back to.
     */
    private String scriptName;
    private String schName;
    /**
     * Starts as an empty list, so lines can be added without calling setContent first.
     */
    private List<String> content = new ArrayList<>();

    public String getScriptName() {
        return scriptName;
    }

    public void setScriptName(String scriptName) {
        this.scriptName = scriptName;
    }

    public String getSchName() {
        return schName;
    }

    public void setSchName(String schName) {
        this.schName = schName;
    }

    public List<String> getContent() {
        return content;
    }

    public void setContent(List<String> content) {
        this.content = content;
    }
}

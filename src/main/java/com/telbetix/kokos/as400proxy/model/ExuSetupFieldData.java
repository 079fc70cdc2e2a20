/*
 * Parses one field's bracketed key-value text into a display code, object, length and shape; all
 * are fixed at construction except the code, which the shape may still change.
 */
package com.telbetix.kokos.as400proxy.model;

import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.Map;

public class ExuSetupFieldData {
    private String io;
    private final String obj;
    private final String lun;
    private final String cmp;

    public ExuSetupFieldData(String raw) {
        Map<String, String> rawFields = RegexManager.parseKeyValueBetweenBrackets(raw);
        // H = hidden, I = editable, O = read-only; a visible field may be turned into C (CMB) or E (ACP) by its shape
        this.io = rawFields.getOrDefault("VISIBLE", "").equalsIgnoreCase("false") ? "H" :
                rawFields.getOrDefault("EDITABLE","").equalsIgnoreCase("true") ? "I" : "O";
        // A missing OBJ or LENGTH falls back to an empty string, while a missing SHAPE stays null
        // so callers can tell it was absent.
        this.obj = rawFields.getOrDefault("OBJ","");
        this.lun = rawFields.getOrDefault("LENGTH","");

        this.cmp = rawFields.get("SHAPE");
        if (cmp != null && !io.equals("H")) {
            if (cmp.equalsIgnoreCase("CMB"))
                this.io = "C";
            if (cmp.equalsIgnoreCase("ACP"))
                this.io = "E";
        }
    }

    public String getLun() {
        return lun;
    }

    public String getObj() {
        return obj;
    }

    public String getIO() {
        return io;
    }

    public String getCmp() {
        return cmp;
    }
}

/*
 * Mutable holder pairing a String id with a list of string-to-string maps, exposed through plain
 * getters and setters that store and return the given objects without copying or checks.
 */
package com.telbetix.kokos.sdk.events.model;

import java.util.ArrayList;
import java.util.HashMap;

public class Sub {
    ArrayList<HashMap<String,String>> subCfg;
    String id;

    public ArrayList<HashMap<String, String>> getSubCfg() {
        return subCfg;
    }

    public void setSubCfg(ArrayList<HashMap<String, String>> subCfg) {
        this.subCfg = subCfg;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}

/*
 * One subscription in a listener configuration: an id and a list of variable rows, each a map from
 * column name to string value or null.
 */
package com.telbetix.kokos.sdk.events.model;

import java.util.List;
import java.util.Map;

public class Sub {

    String id;
    List<Map<String, String>> subCfg;

    public List<Map<String, String>> getSubCfg() {
        return subCfg;
    }

    public void setSubCfg(List<Map<String, String>> subCfg) {
        this.subCfg = subCfg;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}

package com.telbetix.kokos.me.fileservice.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A shared folder of the file service: the folder (name) and the aliases a FUN path may start
 * with to reach it, e.g. name "/mnt/docs" with alias "docs" maps "docs/a.txt" to "/mnt/docs/a.txt".
 */
public class Share {

    private String name;
    /**
     * Starts empty, so a share written without aliases has none; setAlias may still store null.
     */
    private List<String> alias = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getAlias() {
        return alias;
    }

    public void setAlias(List<String> alias) {
        this.alias = alias;
    }
}

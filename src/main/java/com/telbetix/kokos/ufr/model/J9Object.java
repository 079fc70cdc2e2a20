package com.telbetix.kokos.ufr.model;

import com.telbetix.kokos.ufr.util.PathUtils;

/**
 * A file of a J9 repository: its folder and its name. Its code, the K of "1(J9;;...)", is the folder's code and the
 * name, e.g. "docs/in/orders.xml".
 */
public class J9Object {
    private final J8Object parent;
    private final String name;

    public J9Object(J8Object parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    public J8Object getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public String getRepositoryCode() {
        // parent must be non-null; a null parent throws NullPointerException here and in
        // getFullCode.
        return parent.getRepositoryCode();
    }

    public String getExtension() {
        return PathUtils.getFileExtension(name);
    }

    public String getFullCode() {
        // The name is appended without an empty check, unlike the folder's parts.
        return parent.getFullCode() + "/" + name;
    }
}

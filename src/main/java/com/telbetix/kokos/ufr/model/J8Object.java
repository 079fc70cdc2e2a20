package com.telbetix.kokos.ufr.model;

/**
 * A folder of a J9 repository (the file service's "J8;DIR"): the repository code, the path under it and the folder's
 * own name under that path (empty when the path names it). Its code joins them with "/", e.g. "docs/in".
 */
public class J8Object {
    private final String repositoryCode;
    private final String path;
    private final String name;

    public J8Object(String repositoryCode, String path, String name) {
        this.repositoryCode = repositoryCode;
        this.path = path;
        this.name = name;
    }

    public String getRepositoryCode() {
        return repositoryCode;
    }

    public String getFullCode() {
        // A null repositoryCode throws NullPointerException here.
        StringBuilder code = new StringBuilder(repositoryCode);
        for (String element : new String[] {path, name}) {
            // Null or empty parts are skipped, so no doubled slash appears: ("docs", "in", "")
            // gives "docs/in" and ("docs", null, null) gives "docs".
            if (element != null && !element.isEmpty()) {
                code.append('/').append(element);
            }
        }
        return code.toString();
    }
}

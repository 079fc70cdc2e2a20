package com.telbetix.jardis.core.dap.model;

/**
 * A source as DAP knows it: a file path, or a sourceReference whose content is asked with the source request.
 */
public class Source {
    private String name;
    private String path;
    /**
     * null for a file on disk; in DAP a value above 0 means the content must be fetched with the
     * source request instead of read from path.
     */
    private Integer sourceReference;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Integer getSourceReference() {
        return sourceReference;
    }

    public void setSourceReference(Integer sourceReference) {
        this.sourceReference = sourceReference;
    }
}

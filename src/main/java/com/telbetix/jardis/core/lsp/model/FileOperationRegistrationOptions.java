/*
 * Holds a list of FileOperationFilter entries behind a getter and setter; the list is null until
 * set and kept by reference.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;

public class FileOperationRegistrationOptions {
    private List<FileOperationFilter> filters;

    public FileOperationRegistrationOptions() {

    }

    public List<FileOperationFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<FileOperationFilter> filters) {
        this.filters = filters;
    }
}

/*
 * Names the two services, local and remote, each carrying its label from FileServiceConstants;
 * FileServiceMethodType constants refer to them.
 */
package com.telbetix.kokos.me.fileservice.util;

public enum FileServiceType {
    FILE_SERVICE(FileServiceConstants.FILE_SERVICE),
    REMOTE_FILE_SERVICE(FileServiceConstants.REMOTE_FILE_SERVICE);

    private String label;

    FileServiceType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}

/*
 * Names the two pattern kinds, file and folder, as enum constants.
 */
package com.telbetix.jardis.core.lsp.model;

public enum FileOperationPatternKind {
    file,
    folder

}

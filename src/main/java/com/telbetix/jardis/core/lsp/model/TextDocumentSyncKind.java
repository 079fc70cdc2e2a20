/*
 * Enumerates sync kinds whose getValue returns the ordinal (NONE 0, FULL 1, INCREMENTAL 2), so
 * reordering the constants changes each value.
 */
package com.telbetix.jardis.core.lsp.model;

import com.google.gson.annotations.JsonAdapter;
import com.telbetix.jardis.core.IntTypeEnum;
import com.telbetix.jardis.core.IntTypeEnumSerializer;

@JsonAdapter(IntTypeEnumSerializer.class)
public enum TextDocumentSyncKind implements IntTypeEnum {
    NONE, FULL, INCREMENTAL;

    @Override
    public int getValue() {
        return ordinal();
    }
}

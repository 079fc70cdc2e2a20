package com.telbetix.jardis.core.lsp.model;

import com.google.gson.annotations.JsonAdapter;
import com.telbetix.jardis.core.IntTypeEnum;
import com.telbetix.jardis.core.IntTypeEnumSerializer;

@JsonAdapter(IntTypeEnumSerializer.class)
public enum WatchKind implements IntTypeEnum {

    Create, Change, Delete;

    @Override
    public int getValue() {
        // Bit flags: Create 1, Change 2, Delete 4, so no constant maps to zero.
        return 1 << ordinal();
    }
}

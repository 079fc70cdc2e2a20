/*
 * getValue numbers modes from one, asIs 1 and adjustIndentation 2, so a constant added before them
 * would shift both numbers.
 */
package com.telbetix.jardis.core.lsp.model;

import com.google.gson.annotations.JsonAdapter;
import com.telbetix.jardis.core.IntTypeEnum;
import com.telbetix.jardis.core.IntTypeEnumSerializer;

@JsonAdapter(IntTypeEnumSerializer.class)
public enum InsertTextMode implements IntTypeEnum {
    asIs,
    adjustIndentation;

    @Override
    public int getValue() {
        return ordinal() +1;
    }

}

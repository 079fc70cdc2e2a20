/*
 * getValue numbers insert text formats from one, PlainText 1 and Snippet 2, and Gson is pointed at
 * IntTypeEnumSerializer for this enum.
 */
package com.telbetix.jardis.core.lsp.model;

import com.google.gson.annotations.JsonAdapter;
import com.telbetix.jardis.core.IntTypeEnum;
import com.telbetix.jardis.core.IntTypeEnumSerializer;

@JsonAdapter(IntTypeEnumSerializer.class)
public enum InsertTextFormat implements IntTypeEnum {
    PlainText, Snippet;

    @Override
    public int getValue() {
        return ordinal() +1;
    }
}

/*
 * getValue numbers change types from one: Created 1, Changed 2, Deleted 3. Reordering the
 * constants would change these numbers, and Gson is pointed at IntTypeEnumSerializer for this
 * enum.
 */
package com.telbetix.jardis.core.lsp.model;

import com.google.gson.annotations.JsonAdapter;
import com.telbetix.jardis.core.IntTypeEnum;
import com.telbetix.jardis.core.IntTypeEnumSerializer;

@JsonAdapter(IntTypeEnumSerializer.class)
public enum FileChangeType implements IntTypeEnum {
    Created, Changed, Deleted;

    @Override
    public int getValue() {
        return ordinal() +1;
    }
}

package com.telbetix.jardis.core.lsp.model;

import com.google.gson.annotations.JsonAdapter;
import com.telbetix.jardis.core.IntTypeEnum;
import com.telbetix.jardis.core.IntTypeEnumSerializer;

/**
 * The kind of a completion item; the wire value is the ordinal plus one.
 */
@JsonAdapter(IntTypeEnumSerializer.class)
public enum CompletionItemKind implements IntTypeEnum {
    Text, Method, Function, Constructor, Field, Variable, Class, Interface, Module, Property, Unit, Value, Enum,
    Keyword, Snippet, Color, File, Reference, Folder, EnumMember, Constant, Struct, Event, Operator, TypeParameter;

    @Override
    public int getValue() {
        // Text is sent as 1, Method as 2, TypeParameter as 25. Inserting or reordering constants
        // changes the wire values.
        return ordinal() + 1;
    }
}

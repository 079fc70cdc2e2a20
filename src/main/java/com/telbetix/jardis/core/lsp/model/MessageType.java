/*
 * Message severity levels. The @JsonAdapter annotation makes Gson convert this enum through
 * IntTypeEnumSerializer instead of its default name-based handling.
 */
package com.telbetix.jardis.core.lsp.model;

import com.google.gson.annotations.JsonAdapter;
import com.telbetix.jardis.core.IntTypeEnum;
import com.telbetix.jardis.core.IntTypeEnumSerializer;

@JsonAdapter(IntTypeEnumSerializer.class)
public enum MessageType implements IntTypeEnum {
	Error,
	Warning,
	Info,
	Log;

	@Override
	public int getValue() {
		// The value is one-based and follows declaration order: Error gives 1, Warning 2, Info 3
		// and Log 4. Reordering or inserting constants shifts these numbers.
		return ordinal() + 1;
	}
}

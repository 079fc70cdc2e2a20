package com.telbetix.jardis.core.lsp.model;

import com.google.gson.annotations.JsonAdapter;
import com.telbetix.jardis.core.IntTypeEnum;
import com.telbetix.jardis.core.IntTypeEnumSerializer;

@JsonAdapter(IntTypeEnumSerializer.class)
public enum SymbolTag implements IntTypeEnum {

	/**
	 * Render a symbol as obsolete, usually using a strike-out.
	 */
	Deprecated;

	@Override
	public int getValue() {
		// Deprecated serializes as 1, and adding constants before it would shift that number.
		return ordinal() + 1;
	}
}

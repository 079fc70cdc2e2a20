package com.telbetix.jardis.core.lsp.model;

import com.google.gson.annotations.JsonAdapter;
import com.telbetix.jardis.core.IntTypeEnum;
import com.telbetix.jardis.core.IntTypeEnumSerializer;

/**
 * Completion item tags are extra annotations that tweak the rendering of a
 * completion item.
 */
@JsonAdapter(IntTypeEnumSerializer.class)
public enum CompletionItemTag implements IntTypeEnum {

	/**
	 * Render a completion as obsolete, usually using a strike-out.
	 */
	Deprecated;

	@Override
	public int getValue() {
		// Ordinal 0 maps to 1, so Deprecated returns 1. Reordering or inserting constants shifts
		// every returned value.
		return ordinal() + 1;
	}
}

package com.telbetix.jardis.core.lsp.model;

import com.google.gson.annotations.JsonAdapter;
import com.telbetix.jardis.core.IntTypeEnum;
import com.telbetix.jardis.core.IntTypeEnumSerializer;

/**
 * The diagnostic tags.
 */
@JsonAdapter(IntTypeEnumSerializer.class)
public enum DiagnosticTag implements IntTypeEnum {

	/**
	 * Unused or unnecessary code. Clients are allowed to render diagnostics with
	 * this tag faded out instead of having an error squiggle.
	 */
	Unnecesary,

	/**
	 * Deprecated or obsolete code. Clients are allowed to rendered diagnostics
	 * with this tag strike through.
	 */
	Deprecated;

	@Override
	public int getValue() {
		// Ordinal 0 maps to 1, so Unnecesary returns 1 and Deprecated returns 2. Reordering the
		// constants changes both values.
		return ordinal() + 1;
	}
}

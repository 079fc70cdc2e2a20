/*
 * An enum with one constant whose value is one-based, so Identifier gives 1. Unlike MessageType,
 * it has no @JsonAdapter annotation.
 */
package com.telbetix.jardis.core.lsp.model;

import com.telbetix.jardis.core.IntTypeEnum;

public enum PrepareSupportDefaultBehavior implements IntTypeEnum {
	Identifier;


	@Override
	public int getValue() {
		return ordinal() + 1;
	}
}

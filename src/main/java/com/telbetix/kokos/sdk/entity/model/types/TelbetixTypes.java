/*
 * String codes for field types, plus the string form of each boolean state.
 */
package com.telbetix.kokos.sdk.entity.model.types;

public final class TelbetixTypes
{
	public static final String STRING = "J1STR";

	public static final String BOOL = "V2SI/NO";

	public enum TelbetixBooleanValues
	{
		TRUE("1"),
		FALSE("0"),
		/**
		 * NULL maps to an empty string, not null.
		 */
		NULL("");

		private final String value;

		TelbetixBooleanValues(String value)
		{
			this.value = value;
		}

		public String getValue()
		{
			return value;
		}
	}

}

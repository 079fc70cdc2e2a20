package com.telbetix.kokos.as400proxy.xml;

/**
 * Global configuration for decimal and grouping separators.
 * These separators are at the service level and apply to all columns and nodes within the service.
 */
public class XMLFormatConfig {
	/**
	 * Static and shared by all threads and requests; values persist from the last service that set
	 * them until overwritten.
	 */
	private static String decimalSeparator = ".";
	private static String groupingSeparator = ",";

	/**
	 * Set the decimal separator for the current service.
	 *
	 * @param separator the decimal separator string (e.g., ".").
	 */
	public static void setDecimalSeparator(String separator) {
		XMLFormatConfig.decimalSeparator = separator;
	}

	/**
	 * Set the grouping separator for the current service.
	 *
	 * @param separator the grouping separator string (e.g., ",").
	 */
	public static void setGroupingSeparator(String separator) {
		XMLFormatConfig.groupingSeparator = separator;
	}

	/**
	 * Get the current decimal separator.
	 *
	 * @return the decimal separator string.
	 */
	public static String getDecimalSeparator() {
		return decimalSeparator;
	}

	/**
	 * Get the current grouping separator.
	 *
	 * @return the grouping separator string.
	 */
	public static String getGroupingSeparator() {
		return groupingSeparator;
	}
}

/*
 * Builds decimal formats from two stored separator strings, using only their first character, and
 * checks whether text parses as a double.
 */
package Telbetix.smec_s.utility;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

/** Number formats with the separators of the installation (set at start-up, e.g. "," and "."). */
public class NumberUtils {

	private static String iWindowsDecimalSerparator = ".";
	private static String iWindowsThousandSerparator = ",";

	public static NumberFormat getNumberFormat() {
		DecimalFormatSymbols vSymbols = new DecimalFormatSymbols();
		vSymbols.setDecimalSeparator(iWindowsDecimalSerparator.charAt(0));
		vSymbols.setGroupingSeparator(iWindowsThousandSerparator.charAt(0));
		// Groups thousands and shows up to three decimals, so 1234.5678 prints as 1,234.568 with
		// the default separators.
		return new DecimalFormat("#,##0.###", vSymbols);
	}

	/** The format with exactly aDecimals decimals. */
	public static NumberFormat getNumberFormat(int aDecimals) {
		NumberFormat vFormat = getNumberFormat();
		// Negative counts clamp to zero, which gives whole numbers.
		vFormat.setMinimumFractionDigits(Math.max(aDecimals, 0));
		vFormat.setMaximumFractionDigits(Math.max(aDecimals, 0));
		return vFormat;
	}

	public static boolean isValidNumber(String aValue) {
		if (StringUtility.isEmptyString(aValue)) {
			return false;
		}
		try {
			// parseDouble also accepts NaN, Infinity and 1e3, so these count as valid.
			Double.parseDouble(aValue.trim());
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}
}

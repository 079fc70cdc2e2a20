/*
 * Null-tolerant string helpers cover emptiness tests, counted replacement, contains, index and
 * prefix checks, fixed-width padding, scaled decimal text and random digits. Overloads pass their
 * arguments to one fuller variant, such as replace with a limit or toSizedString on a String, so
 * that variant's rules hold for them too.
 */
package Telbetix.smec_s.utility;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Random;

/** String helpers of the engine; all of them accept null. */
public class StringUtility {

	private static final Random RANDOM = new Random();

	public static boolean isEmpty(String aString) {
		return aString == null || aString.length() == 0;
	}

	public static boolean isNotEmpty(String aString) {
		return !isEmpty(aString);
	}

	/** Empty also when it holds blanks only. */
	public static boolean isEmptyString(String aString) {
		return aString == null || aString.trim().length() == 0;
	}

	public static boolean isNotEmptyString(String aString) {
		return !isEmptyString(aString);
	}

	/** Replaces every occurrence. */
	public static String replace(String aString, String aFrom, String aTo) {
		return replace(aString, aFrom, aTo, -1);
	}

	/** Replaces the first aMax occurrences (all when aMax is negative). */
	public static String replace(String aString, String aFrom, String aTo, int aMax) {
		// Returns aString unchanged for an empty source or target, a null replacement or a zero
		// limit, because an empty aFrom would match at every index without moving the scan
		// forward.
		if (isEmpty(aString) || isEmpty(aFrom) || aTo == null || aMax == 0) {
			return aString;
		}
		StringBuilder vOut = new StringBuilder();
		int vStart = 0;
		int vCount = 0;
		int vIdx;
		// The scan resumes after each match, so matches never overlap: replacing "aa" with "b" in
		// "aaa" gives "ba".
		while ((vIdx = aString.indexOf(aFrom, vStart)) > -1 && (aMax < 0 || vCount < aMax)) {
			vOut.append(aString, vStart, vIdx).append(aTo);
			vStart = vIdx + aFrom.length();
			vCount++;
		}
		return vOut.append(aString.substring(vStart)).toString();
	}

	public static String replaceOnce(String aString, String aFrom, String aTo) {
		return replace(aString, aFrom, aTo, 1);
	}

	public static String change(String aString, String aFrom, String aTo) {
		return replace(aString, aFrom, aTo);
	}

	public static boolean equals(String aFirst, String aSecond) {
		return aFirst == null ? aSecond == null : aFirst.equals(aSecond);
	}

	public static boolean contains(String aString, String aPart) {
		return contains(aString, aPart, false);
	}

	public static boolean contains(String aString, String aPart, boolean aIgnoreCase) {
		if (aString == null || aPart == null) {
			return false;
		}
		// Ignoring case upper-cases both strings with the default locale.
		return aIgnoreCase ? aString.toUpperCase().contains(aPart.toUpperCase()) : aString.contains(aPart);
	}

	public static int indexOf(String aString, String aPart) {
		return indexOf(aString, aPart, 0);
	}

	public static int indexOf(String aString, String aPart, int aFrom) {
		return aString == null || aPart == null ? -1 : aString.indexOf(aPart, aFrom);
	}

	public static boolean startsWith(String aString, String aPrefix) {
		return startsWith(aString, aPrefix, 0, false);
	}

	public static boolean startsWith(String aString, String aPrefix, int aOffset, boolean aIgnoreCase) {
		if (aString == null || aPrefix == null) {
			return false;
		}
		// regionMatches answers false instead of throwing when aOffset is negative or the prefix
		// runs past the end.
		return aString.regionMatches(aIgnoreCase, aOffset, aPrefix, 0, aPrefix.length());
	}

	public static String rightTrim(String aString) {
		return aString == null ? null : aString.replaceAll("\\s+$", "");
	}

	/** aNumber left-padded with zeros to aSize digits. */
	public static String toSizedString(long aNumber, int aSize) {
		String vDigits = Long.toString(aNumber);
		// The sign stays outside the padding, so -42 at size 5 gives -00042, one character wider
		// than aSize.
		return aNumber < 0 ? "-" + toSizedString(vDigits.substring(1), aSize, false, '0') : toSizedString(vDigits, aSize, false, '0');
	}

	/** aString filled with aFill up to aSize characters: on the right when aLeftAligned, else on the left. */
	public static String toSizedString(String aString, int aSize, boolean aLeftAligned, char aFill) {
		String vString = aString == null ? "" : aString;
		// A negative aSize, or text that is already that long, comes back as is and is never
		// truncated.
		if (aSize < 0 || vString.length() >= aSize) {
			return vString;
		}
		String vFill = String.valueOf(aFill).repeat(aSize - vString.length());
		return aLeftAligned ? vString + vFill : vFill + vString;
	}

	/** The digits of aNumber with aDecimals decimals and no separator, zero-padded to aSize (zoned form). */
	public static String toSizedString(BigDecimal aNumber, int aSize, int aDecimals) {
		// HALF_EVEN rounds ties to the even digit: 2.345 at 2 decimals becomes 2.34, and 2.355
		// becomes 2.36.
		BigDecimal vScaled = aNumber.setScale(aDecimals, RoundingMode.HALF_EVEN);
		// The unscaled value drops the point, so 12.5 at 2 decimals is 1250, padded at size 6 to
		// 001250.
		String vDigits = vScaled.unscaledValue().abs().toString();
		return (vScaled.signum() < 0 ? "-" : "") + toSizedString(vDigits, aSize, false, '0');
	}

	public static String toSizedString(Double aNumber, int aSize, int aDecimals) {
		return toSizedString(BigDecimal.valueOf(aNumber), aSize, aDecimals);
	}

	/** aNumber with aDecimals decimals and a point. */
	public static String bigDecimalToString(BigDecimal aNumber, int aDecimals) {
		// Negative aDecimals count as 0, and toPlainString keeps exponent notation out: 3.14159
		// with 2 gives 3.14.
		return aNumber.setScale(Math.max(aDecimals, 0), RoundingMode.HALF_EVEN).toPlainString();
	}

	public static String doubleToString(Double aNumber, int aDecimals) {
		return bigDecimalToString(BigDecimal.valueOf(aNumber), aDecimals);
	}

	/** aLength random digits. */
	public static String randomNumeric(int aLength) {
		StringBuilder vOut = new StringBuilder();
		for (int i = 0; i < aLength; i++) {
			// Digits are drawn one by one from 0 to 9, so leading zeros can occur, and an aLength
			// of 0 or less gives an empty string.
			vOut.append(RANDOM.nextInt(10));
		}
		return vOut.toString();
	}
}

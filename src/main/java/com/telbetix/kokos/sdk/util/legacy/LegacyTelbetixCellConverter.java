/*
 * Turns one raw legacy cell string plus its column arguments into a TelbetixDataCell through a
 * TelbetixDataCellBuilder. First, square-bracket placeholders in the Obj, Io, Cmp and Ext
 * arguments are resolved from reference cell values. Obj is split into a two-character type, a
 * parameter and an optional replacement value. Common properties are set, then a switch on the
 * PrimitiveEntity runs per-type normalisation in the handle methods. After that come the
 * column-level settings (Cmp shape, Leaf, M flag, TF1 function, format, state), and the extension
 * is applied to the built cell.
 */
package com.telbetix.kokos.sdk.util.legacy;

import com.telbetix.kokos.sdk.model.data.PrimitiveEntity;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCellShapeSettingsKeys;
import com.telbetix.kokos.sdk.util.FunBuilder;
import com.telbetix.kokos.sdk.util.FunHelper;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LegacyTelbetixCellConverter {

	private static final Logger LOGGER = LoggerFactory.getLogger(LegacyTelbetixCellConverter.class.getName());

	private static final String yyyy_MM_dd_FORMAT = "yyyy-MM-dd";

	private static final String HH_mm_ss_FORMAT = "HH:mm:ss";

	private static final String HH_mm_FORMAT = "HH:mm";

	private static final String D8YYMD_FORMAT = "yyyyMMdd";

	private static final String D8YMD_FORMAT = "yyMMdd";

	private static final String D8DMY_FORMAT = "ddMMyy";

	private static final String D8DMYY_FORMAT = "ddMMyyyy";

	private static final String I12_FORMAT = "HHmmss";

	private static final String I13_FORMAT = "HHmm";

	/**
	 * Group 1 is the first three semicolon fields, the third all digits (icon). Group 2 is the
	 * title, and the optional group 3 takes the rest (function). For example, "a;b;12;Save;F(x)"
	 * gives icon "a;b;12", title "Save" and fun "F(x)".
	 */
	private static final Pattern J4BTN_LEGACY_PROTOCOL_PATTERN = Pattern.compile("^([^;]+;[^;]+;\\d+);([^;]+)(?:;(.*))?$");

	/**
	 * Each channel accepts 0 to 255, with optional leading zeros, e.g. "R192G057B043". It is used
	 * with matches(), so the whole string must fit.
	 */
	private static final Pattern J1COL_PATTERN = Pattern.compile("R(0{0,2}[0-9]{1,2}|1[0-9]{2}|2[0-4][0-9]|25[0-5])G(0{0,2}[0-9]{1,2}|1[0-9]{2}|2[0-4][0-9]|25[0-5])B(0{0,2}[0-9]{1,2}|1[0-9]{2}|2[0-4][0-9]|25[0-5])");

	/**
	 * Three semicolon-separated fields with an optional fourth in group 5. No field may contain
	 * ';'.
	 */
	private static final Pattern OBJECT_INTO_K_PATTERN = Pattern.compile("^([^;]*);([^;]*);([^;]*)(;([^;]*))?$");

	/**
	 * Channels need exactly three digits, and the percentage allows a comma and two decimals. For
	 * example, "R255G000B000;45,50" gives width "45.50%".
	 */
	private static final Pattern J4BAR_PATTERN = Pattern.compile("R(\\d{3})G(\\d{3})B(\\d{3});(\\d{1,3}(,\\d{2})?)");

	/**
	 * args must be non-null. A Lun that is not numeric makes Integer.parseInt throw out of this
	 * method.
	 */
	public static TelbetixDataCell convert(String legacyValue, String legacyValueOverride, LegacyTelbetixCellConverterArgs args) throws Exception {
		TelbetixDataCellBuilder builder = TelbetixDataCellBuilder.builder();

		legacyValue = legacyValue != null ? legacyValue : ""; // safety check

		String type = "";
		String parameter = "";
		if (args.getOgg() != null) {

			// When Obj carries a value after '|', e.g. "NRP|123", type becomes "NR", parameter
			// "P", and "123" becomes the object value. The incoming raw value then becomes the
			// displayed value and replaces any override passed in.
			String resolvedOgg = resolveDynamicAttribute(args.getOgg(), args.getReferenceCellValues());

			// The -1 limit keeps trailing empty parts, so "NR|" still has a second, empty element.
			String[] ogg = resolvedOgg.equals("|") ? new String[] {"", ""} : resolvedOgg.split("\\|", -1);

			// type and parameter
			type = (ogg[0].length() > 1) ? ogg[0].substring(0, 2) : ogg[0];
			parameter = (ogg[0].length() > 2) ? ogg[0].substring(2) : "";

			if (ogg.length > 1) {
				legacyValueOverride = legacyValue;
				legacyValue = ogg[1];
			}
		}

		String resolvedIo = resolveDynamicAttribute(args.getIo(), args.getReferenceCellValues());
		LegacyTelbetixColumnConverter.LegacyTelbetixColumnIO io = LegacyTelbetixColumnConverter.LegacyTelbetixColumnIO.fromLegacyCode(resolvedIo);
		// editable stays null when fromLegacyCode gives no IO, which leaves that choice to the
		// builder.
		Boolean editable = (io != null) ? io.isEditable() : null;
		String shape = null;

		if (io != null && io.getShape() != null) {
			shape = io.getShape();
		}

		builder.obj(type, parameter, legacyValue).//
				value(legacyValueOverride != null ? legacyValueOverride : legacyValue).//
				shape(shape).//
				icon(args.getIcon()).//
				fun(args.getExec()).//
				editable(editable);//

		if (args.getTooltip() != null && args.getTooltip().equalsIgnoreCase("yes")) {
			builder.tooltip(true);
		}

		builder.styleAttributes(args.getReferenceStyle());
		builder.styleName(args.getReferenceStyleName());

		Integer integers = null;
		Integer decimals = null;

		// Lun is "integers" or "integers;decimals", e.g. "7;2" gives 7 and 2. For "7;" the split
		// drops the empty tail, so decimals stays null.
		if (args.getLun() != null && !args.getLun().isBlank()) {
			if (args.getLun().contains(";")) {
				String[] t = args.getLun().split(";");
				integers = Integer.parseInt(t[0]);
				if (t.length > 1) {
					decimals = Integer.parseInt(t[1]);
				}
			} else {

				integers = Integer.parseInt(args.getLun());
			}

			builder.shapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.SIZE, integers);

			// MAX_LENGTH is set to the object length for every entity except NR ones
			if (args.getOgg() == null || !args.getOgg().startsWith("NR")) {
				builder.shapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.MAX_LENGTH, integers);
			}
		}

		// The entity is looked up from type plus parameter, e.g. "J4" + "BAR". When it is null, no
		// type-specific handling runs.
		PrimitiveEntity e = PrimitiveEntity.fromEntityClass(type + parameter);

		if (e != null) {
			switch (e) {
				case J1COL -> {
					Matcher matcher = J1COL_PATTERN.matcher(legacyValue);
					int red = 0;
					int green = 0;
					int blue = 0;
					// A value that doesn't match leaves the color at rgb(0, 0, 0).
					if (matcher.matches()) {
						red = Integer.parseInt(matcher.group(1));
						green = Integer.parseInt(matcher.group(2));
						blue = Integer.parseInt(matcher.group(3));
					}
					builder.shapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.INITIAL_VALUE, String.format("rgb(%d, %d, %d)", red, green, blue));
				}
				case J4BAR -> handleBar(legacyValue, builder);
				case BUTTON -> {
					String icon;
					String fun = null;
					String title;

					// *NEW* legacy button protocol ?
					Matcher matcher = J4BTN_LEGACY_PROTOCOL_PATTERN.matcher(legacyValue);

					// The semicolon protocol clears the value. The other branch reads bracketed
					// keys: I (falling back to M) for icon, E for fun, H for title, T for value
					// and S for style name.
					if (matcher.matches()) {
						icon = matcher.group(1);
						title = matcher.group(2);

						if (matcher.group(3) != null) {
							fun = matcher.group(3);
						}
						builder.value("");
					} else {
						Map<String, String> attributes = RegexManager.parseKeyValueBetweenBrackets(legacyValue);

						icon = attributes.get("I") != null ? attributes.get("I") : attributes.get("M");
						fun = attributes.get("E");
						title = attributes.get("H");

						builder.value(attributes.get("T") != null ? attributes.get("T") : "");
						builder.styleName(attributes.get("S"));
					}

					builder.shapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.TITLE, title);
					builder.dataAttribute("BtnTit", title);
					builder.fun(fun);
					builder.icon(icon);
				}
				case J4PGB -> {
					builder.shapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.LABEL, legacyValue + "%");
					builder.shapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.VALUE, legacyValue);
				}
				case J4IMG -> {
					builder.shape("IMG");
					handleImageOrIcon(legacyValue, builder);
				}
				case J4ICO -> {
					builder.shape("ICO");
					handleImageOrIcon(legacyValue, builder);
				}
				case I11, I14, I1H, I1M -> builder.value("");
				case D8YYMD -> {
					handleDates(legacyValue, D8YYMD_FORMAT, builder);
				}
				case D8YMD -> {
					handleDates(legacyValue, D8YMD_FORMAT, builder);
				}
				case D8DMY -> {
					handleDates(legacyValue, D8DMY_FORMAT, builder);
				}
				case D8DMYY -> {
					handleDates(legacyValue, D8DMYY_FORMAT, builder);
				}
				case I12 -> {
					handleTimes(legacyValue, I12_FORMAT, HH_mm_ss_FORMAT, builder);
				}
				case I13 -> {
					handleTimes(legacyValue, I13_FORMAT, HH_mm_FORMAT, builder);
				}
				case I32 -> {
					handleTimestamps(legacyValue, builder);
				}
				case NR, NRP, NRQ, NRVE, NRVV, NRVL -> handleNumbers(legacyValue, args, builder, integers, decimals);
				case J1FUN -> {
					// The raw value becomes the function only when no exec was configured, so an
					// explicit exec wins.
					if (args.getExec() == null || args.getExec().isEmpty()) {
						builder.fun(legacyValue);
					}

				}
				default -> {
					// do nothing
				}
			}
		}

		// This runs after the switch, so a Cmp shape is set after the IMG or ICO shape set there.
		if (args.getCmp() != null && !args.getCmp().isBlank()) {
			String resolvedCmp = resolveDynamicAttribute(args.getCmp(), args.getReferenceCellValues());

			builder.shape(resolvedCmp.toUpperCase());
		} else if (args.getOgg() != null) {
			String[] o = RegexManager.getObjectizedColumn(args.getOgg());
			if (o[1] != null) {
				builder.shape("LBL");
			}
		}

		if (args.getLeaf() != null && args.getLeaf().equalsIgnoreCase("noselect")) {
			builder.disabled(true);
		}

		// With the M flag, editability comes from forceEditable instead of the Io code.
		if (args.hasCellMFlag()) {
			builder.editable(args.isForceEditable());
			builder.hasMCell(args.hasCellMFlag());
		}

		if (args.getTfk() != null && args.getTfk().equalsIgnoreCase("FUN")) {
			builder.fun(args.getPfk());
		} else if (args.getTfk() != null && args.getTfk().equalsIgnoreCase("SQL")) {
			// For SQL lookups, the function is an autocomplete dynamic search built from PF1, with
			// "[T1][P1]" and "[K1]" placeholders.
			builder.fun(FunBuilder.buildAsString(FunHelper.AUTOC_DYN_SEARCH, String.join(";", "OG", "", "[T1][P1]"), args.getTfk(), args.getPfk(), "[K1]"));
		}

		if (args.getFmt() != null) {
			builder.fmt(args.getFmt());
		}

		if (args.getState() != null) {
			builder.state(args.getState());
		}

		TelbetixDataCell cell = builder.build();

		// The extension is applied after build, so it works on the finished cell.
		if (args.getExt() != null) {
			String resolvedExt = resolveDynamicAttribute(args.getExt(), args.getReferenceCellValues());
			LegacyTelbetixCellConverterExtension.resolveExtension(cell, resolvedExt);
		}

		return cell;
	}

	/**
	 * Blank input leaves the builder untouched. Slashes are removed and trailing spaces stripped
	 * before parsing, so slash-separated input fits the digit-only patterns, and the output is
	 * always yyyy-MM-dd.
	 */
	private static void handleDates(String legacyValue, String format, TelbetixDataCellBuilder builder) {
		if (!legacyValue.isBlank()) {
			try {
				LocalDate date = LocalDate.parse(legacyValue.stripTrailing().replace("/", ""), DateTimeFormatter.ofPattern(format));
				builder.value(date.format(DateTimeFormatter.ofPattern(yyyy_MM_dd_FORMAT)));
			} catch (Exception e) {
				// On a parse failure, a value starting with "0" (an all-zero placeholder) clears
				// both value and object key. Any other value is kept as written.
				if (legacyValue.startsWith("0") || legacyValue.isBlank()) {
					builder.value("");
					builder.objK("");
				} else {
					builder.value(legacyValue);
				}
			}
		}
	}

	private static void handleTimes(String legacyValue, String inputFormat, String outputFormat, TelbetixDataCellBuilder builder) {
		if (!legacyValue.isBlank()) {
			// Normalization
			legacyValue = legacyValue.replaceAll(":", "").replaceAll(" ", "0");
			if (legacyValue.length() > inputFormat.length()) {
				// No date time can be set here
				builder.value("00:00:00");
			} else {
				// Leading zeros
				legacyValue = "0".repeat(inputFormat.length() - legacyValue.length()) + legacyValue;
				try {
					LocalTime time = LocalTime.parse(legacyValue, DateTimeFormatter.ofPattern(inputFormat));
					builder.value(time.format(DateTimeFormatter.ofPattern(outputFormat)));
				} catch (Exception e) {
					LOGGER.error("Unable to parse Timestamp object {}", legacyValue, e);
					builder.value("");
				} finally {
					// The object key gets the normalised, padded string even when parsing failed.
					builder.objK(legacyValue);
				}
			}
		} else {
			// No date time can be set here
			builder.value("00:00:00");
		}
	}

	/**
	 * After dashes and dots are removed, exactly 20 characters are needed: year 0-3, month 4-5,
	 * day 6-7, hour 8-9, minute 10-11, second 12-13 and microseconds 14-19. These are rebuilt as
	 * yyyy-MM-dd-HH.mm.ss.ffffff, and any other length clears the value.
	 */
	private static void handleTimestamps(String legacyValue, TelbetixDataCellBuilder builder) {
		// Normalization just in case
		legacyValue = legacyValue.replaceAll("-", "").replaceAll("\\.", "");
		if (!legacyValue.isBlank() && legacyValue.length() == 20) {
			String year = legacyValue.substring(0, 4);
			String month = legacyValue.substring(4, 6);
			String day = legacyValue.substring(6, 8);
			String hour = legacyValue.substring(8, 10);
			String minute = legacyValue.substring(10, 12);
			String second = legacyValue.substring(12, 14);
			String microseconds = legacyValue.substring(14);

			builder.value(String.format("%s-%s-%s-%s.%s.%s.%s", year, month, day, hour, minute, second, microseconds));
		} else {
			builder.value("");
		}
	}

	private static void handleNumbers(String legacyValue, LegacyTelbetixCellConverterArgs args, TelbetixDataCellBuilder builder, Integer integers, Integer decimals) throws Exception {

		if (!legacyValue.isBlank()) {
			legacyValue = legacyValue.trim();

			// A trailing minus moves to the front. With grouping "." and decimal ",", "1.234,5-"
			// becomes "-1.234,5" and then "-1234.5". Grouping is removed before the decimal
			// separator is replaced, so the two must differ.
			if (!legacyValue.isEmpty() && legacyValue.charAt(legacyValue.length() - 1) == '-') {
				legacyValue = "-" + legacyValue.substring(0, legacyValue.length() - 1);
			}

			try {
				String number = legacyValue.replace(args.getGroupingSeparator(), "").replace(args.getDecimalSeparator(), ".");
				builder.value(number);
			} catch (Exception e) {
				LOGGER.error("Unable to parse Number object {}", legacyValue, e);
				builder.value("");
			}

			// INTEGERS and DECIMALS come from Lun and are set only for non-blank values.
			if (integers != null) {
				builder.shapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.INTEGERS, integers);
			}

			if (decimals != null) {
				builder.shapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.DECIMALS, decimals);
			}
		}

	}

	/**
	 * For example, "a;b;c;d" gives object a/b/c, value "c" and a Badge data attribute "d".
	 * Non-matching input leaves the builder as it was.
	 */
	private static void handleImageOrIcon(String legacyValue, TelbetixDataCellBuilder builder) {
		Matcher m = OBJECT_INTO_K_PATTERN.matcher(legacyValue);

		if (m.matches()) {
			builder.obj(m.group(1), m.group(2), m.group(3));
			builder.value(m.group(3));
			if (m.group(5) != null) {
				builder.dataAttribute("Badge", m.group(5));
			}
		}
	}

	private static void handleBar(String legacyValue, TelbetixDataCellBuilder builder) {
		builder.obj("J4", "BAR", legacyValue);
		builder.editable(false);
		Map<String, Object> data = new HashMap<>();

		data.put("size", 2);
		data.put("helperEnabled", false);
		data.put("hiddenCounter", true);
		data.put("maxLength", 2);

		// The regex splits on a single backslash. Segments that don't match J4BAR_PATTERN are
		// dropped, so "R255G000B000;45,50\R000G000B255;54,50" yields two bars, while junk yields
		// an empty data list.
		String[] parts = legacyValue.split("\\\\");
		List<Map<String, Object>> resultList = new ArrayList<>();

		for (String part : parts) {
			Matcher m = J4BAR_PATTERN.matcher(part);

			if (m.matches()) {
				Map<String, Object> innerData = new HashMap<>();
				innerData.put("shape", "bar");
				innerData.put("height", "100%");
				innerData.put("color", "rgb(" + m.group(1) + "," + m.group(2) + "," + m.group(3) + ")");
				innerData.put("width", m.group(4).replace(",", ".") + "%");
				resultList.add(innerData);
			}
		}

		data.put("data", resultList);
		builder.data(data);
	}

	/**
	 * Each name parsed from the brackets is looked up with trailing spaces stripped, but the
	 * original bracket text is what gets replaced. Unknown names, or a null map, leave the
	 * placeholder as is, e.g. "[T1]" with {T1=NR} becomes "NR". A null attribute returns null.
	 */
	private static String resolveDynamicAttribute(String attribute, Map<String, String> referenceCellValues) {
		if (attribute != null && attribute.contains("[")) {
			List<String> vars = RegexManager.parseExpressionBetweenSquareBrackets(attribute);
			for (String var : vars) {
				if (referenceCellValues != null) {
					var cellValue = referenceCellValues.get(var.stripTrailing());
					if (cellValue != null) {
						attribute = attribute.replace("[" + var + "]", cellValue);
					}
				}
			}
		}
		return attribute;
	}

}

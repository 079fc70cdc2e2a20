/*
 * Converts a legacy cell value and its column arguments into a TelbetixDataCell through a
 * TelbetixDataCellBuilder, and converts such a cell back into a TelbetixCell. convert first
 * resolves bracketed placeholders in ogg, io, cmp and ext against the reference cell values. It
 * then splits ogg into a two-character type and a parameter and sets the settings shared by every
 * cell. Next it switches on the PrimitiveEntity to helpers that rewrite the value, object or shape
 * settings. The cmp, leaf, M-flag, tfk and fmt settings are applied after that switch, and ext
 * only after build(). convertBack copies the object fields back and re-encodes the code for BUTTON
 * and BOOLEAN cells.
 */
package com.telbetix.kokos.sdk.util.legacy;

import com.telbetix.kokos.sdk.model.data.PrimitiveEntity;
import com.telbetix.kokos.sdk.model.data.TelbetixCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCellShapeSettingsKeys;
import com.telbetix.kokos.sdk.model.data.TelbetixObject;
import com.telbetix.kokos.sdk.util.FunBuilder;
import com.telbetix.kokos.sdk.util.FunHelper;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.telbetix.kokos.sdk.model.data.TelbetixDataCellShapeSettingsKeys.INITIAL_VALUE;
import static com.telbetix.kokos.sdk.model.data.TelbetixDataCellShapeSettingsKeys.LABEL;
import static com.telbetix.kokos.sdk.model.data.TelbetixDataCellShapeSettingsKeys.MAX_LENGTH;
import static com.telbetix.kokos.sdk.model.data.TelbetixDataCellShapeSettingsKeys.SIZE;
import static com.telbetix.kokos.sdk.model.data.TelbetixDataCellShapeSettingsKeys.TITLE;
import static com.telbetix.kokos.sdk.model.data.TelbetixDataCellShapeSettingsKeys.VALUE;

/**
 * Turns legacy cell strings plus column settings into TelbetixDataCell, and back.
 */
public class LegacyTelbetixCellConverter {
    private static final Logger LOGGER = LoggerFactory.getLogger(LegacyTelbetixCellConverter.class.getName());

    // Formats
    private static final String yyyy_MM_dd_FORMAT = "yyyy-MM-dd";
    /**
     * HH_mm_ss_FORMAT and HH_mm_FORMAT are output patterns for handleTimes. The patterns below
     * them are the input layouts of the legacy date and time entities; dates are always written
     * back as yyyy-MM-dd.
     */
    private static final String HH_mm_ss_FORMAT = "HH:mm:ss";
    private static final String HH_mm_FORMAT = "HH:mm";
    private static final String D8YYMD_FORMAT = "yyyyMMdd";
    private static final String D8YMD_FORMAT = "yyMMdd";
    private static final String D8DMY_FORMAT = "ddMMyy";
    private static final String D8DMYY_FORMAT = "ddMMyyyy";
    private static final String I12_FORMAT = "HHmmss";
    private static final String I13_FORMAT = "HHmm";

    //Regex
    private static final Pattern J4BTN_LEGACY_PROTOCOL_PATTERN = Pattern.compile("^([^;]+;[^;]+;\\d+);([^;]+)(?:;(.*))?$");
    /**
     * Each colour component accepts 0 to 255 with up to two leading zeros, and matches() requires
     * the whole string. For example "R255G010B7" yields the groups 255, 010 and 7.
     */
    private static final Pattern J1COL_PATTERN = Pattern.compile("R(0{0,2}[0-9]{1,2}|1[0-9]{2}|2[0-4][0-9]|25[0-5])G(0{0,2}[0-9]{1,2}|1[0-9]{2}|2[0-4][0-9]|25[0-5])B(0{0,2}[0-9]{1,2}|1[0-9]{2}|2[0-4][0-9]|25[0-5])");
    /**
     * Matches three semicolon-separated segments plus an optional fourth. For "A;B;C;D", groups 1
     * to 3 are A, B and C, and group 5 is D.
     */
    private static final Pattern OBJECT_INTO_K_PATTERN = Pattern.compile("^([^;]*);([^;]*);([^;]*)(;([^;]*))?$");

    /**
     * Converts a legacy telbetix cell (data + args) into a TelbetixDataCell object
     * @param legacyValue
     * @param legacyValueOverride In some contexts, only a validation cell must be rendered, thus only its obj must be read, not its display
     * @param args
     * @return
     * @throws Exception
     */
    public static TelbetixDataCell convert(String legacyValue, String legacyValueOverride, LegacyTelbetixCellConverterArgs args) throws Exception {
        TelbetixDataCellBuilder builder = TelbetixDataCellBuilder.builder();
        // A null value becomes empty so the isBlank checks and regex matchers below never receive
        // null.
        legacyValue = legacyValue != null ? legacyValue : "";

        // Default values
        String type = "";
        // When ogg is null, the type and parameter stay empty. The object then gets empty type and
        // parameter, and the entity lookup below uses "".
        String parameter = "";

        // Attempt to sanitize and recreate a valid OBJ
        // Could be in the form "TP" or "TP|K"
        // In latter case K becomes the object code and the original value is used as override
        if (args.getOgg() != null) {
            // Placeholders are substituted before splitting, so a referenced cell can supply the
            // whole "TP|K" string.
            String resolvedOgg = resolveDynamicAttribute(args.getOgg(), args.getReferenceCellValues());
            // Java's split drops trailing empty strings, so a bare "|" would produce a zero-length
            // array and ogg[0] would fail. It is therefore mapped to two empty parts, which also
            // takes the K branch below with an empty code.
            String[] ogg = resolvedOgg.equals("|") ? new String[] { "", "" } : resolvedOgg.split("\\|");

            // The first two characters are the type and the rest is the parameter. For example
            // "NRP" gives type "NR" and parameter "P", and a one-character ogg becomes the type
            // with an empty parameter.
            type = ogg[0].length() > 1 ? ogg[0].substring(0, 2) : ogg[0];
            parameter = ogg[0].length() > 2 ? ogg[0].substring(2) : "";

            // With "TP|K1" and a legacy value "abc", the object code becomes "K1" and "abc"
            // becomes the displayed override. This replaces any override the caller passed. "NR|"
            // splits to a single part, so it does not take this branch.
            if (ogg.length > 1) {
                legacyValueOverride = legacyValue;
                legacyValue = ogg[1];
            }
        }

        //Evaluate input/output
        String resolvedIo = resolveDynamicAttribute(args.getIo(), args.getReferenceCellValues());
        // A null io leaves editable and shape as null in the builder calls below.
        LegacyTelbetixColumnConverter.LegacyTelbetixColumnIO io = LegacyTelbetixColumnConverter.LegacyTelbetixColumnIO.fromLegacyCode(resolvedIo);
        Boolean editable = io != null ? io.isEditable() : null;
        String shape = null;
        if (io != null && io.getShape() != null) {
            shape = io.getShape();
        }

        // The object code is always the legacy value as possibly replaced by the ogg K part. The
        // displayed value prefers a non-blank override; the type-specific handlers below may
        // rewrite it again.
        builder.obj(type, parameter, legacyValue)
                .value(legacyValueOverride != null && !legacyValueOverride.isBlank() ? legacyValueOverride : legacyValue)
                .shape(shape)
                .icon(args.getIcon())
                .fun(args.getExec())
                .editable(editable)
        ;

        // Only "yes", in any letter case, turns the tooltip on; any other value leaves it unset.
        if (args.getTooltip() != null && args.getTooltip().equalsIgnoreCase("yes")) {
            builder.tooltip(true);
        }

        builder.styleAttributes(args.getReferenceStyle());
        builder.styleName(args.getReferenceStyleName());

        // These values stay null unless lun is set. They are also passed to handleNumbers, which
        // turns them into INTEGERS and DECIMALS shape settings.
        Integer integers = null;
        Integer decimals = null;
        if (args.getLun() != null && !args.getLun().isBlank()) {
            // "10;2" gives 10 integers and 2 decimals, and "10" gives 10 integers only. A
            // non-numeric or empty part makes parseInt throw, and the exception leaves convert.
            if (args.getLun().contains(";")) {
                String[] t = args.getLun().split(";");
                integers = Integer.parseInt(t[0]);
                if (t.length > 1) {
                    decimals = Integer.parseInt(t[1]);
                }
            } else {
                integers = Integer.parseInt(args.getLun());
            }

            builder.shapeSettingsAttribute(SIZE, integers);

            // For NR cells only size is set, otherwise max-length is set as well
            if (args.getOgg() == null || !args.getOgg().startsWith("NR")) {
                builder.shapeSettingsAttribute(MAX_LENGTH, integers);
            }

        }

        // The entity is looked up by type plus parameter, so "NR" and "P" look up "NRP". When the
        // lookup returns null, the type-specific handling below is skipped.
        PrimitiveEntity e = PrimitiveEntity.fromEntityClass(type + parameter);

        if (e != null) {
            switch (e) {
                case J1COL -> {
                    Matcher matcher = J1COL_PATTERN.matcher(legacyValue);
                    int red = 0;
                    int green = 0;
                    int blue = 0;
                    // A value that does not match keeps all three components at 0, so the initial
                    // value becomes "rgb(0, 0, 0)".
                    if (matcher.matches()) {
                        red = Integer.parseInt(matcher.group(1));
                        green = Integer.parseInt(matcher.group(2));
                        blue = Integer.parseInt(matcher.group(3));
                    }
                    builder.shapeSettingsAttribute(INITIAL_VALUE, String.format("rgb(%d, %d, %d)", red, green, blue));
                }
                case I1H, I11, I14, I1M -> builder.value(""); // These time entities always get an empty value
                case D8YYMD -> handleDates(legacyValue, D8YYMD_FORMAT, builder);
                case D8YMD -> handleDates(legacyValue, D8YMD_FORMAT, builder);
                case D8DMY -> handleDates(legacyValue, D8DMY_FORMAT, builder);
                case D8DMYY -> handleDates(legacyValue, D8DMYY_FORMAT, builder);
                case I12 -> handleTimes(legacyValue, I12_FORMAT, HH_mm_ss_FORMAT, builder);
                case I13 -> handleTimes(legacyValue, I13_FORMAT, HH_mm_FORMAT, builder);
                case I32 -> handleTimestamps(legacyValue, builder);
                // A value "75" gives the label "75%" and the value setting "75".
                case J4PGB -> builder.shapeSettingsAttribute(LABEL, legacyValue + "%").shapeSettingsAttribute(VALUE, legacyValue);
                case BUTTON -> {
                    String icon;
                    String title;     // from the legacy protocol or the H() parameter
                    String fun = null;

                    // Attempt to manage data and fun coming from the legacy protocol
                    Matcher matcher = J4BTN_LEGACY_PROTOCOL_PATTERN.matcher(legacyValue);
                    // The legacy protocol is two free segments and a numeric segment, which
                    // together form the icon, then a title and an optional fun. For
                    // "a;b;3;Save;F1" the icon is "a;b;3", the title "Save" and the fun "F1", and
                    // the displayed value is cleared.
                    if (matcher.matches()){
                        icon  = matcher.group(1);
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

                    // These calls run after the common fun and icon settings. A button therefore
                    // passes its own title, fun and icon last, even when they are null.
                    builder.shapeSettingsAttribute(TITLE, title);
                    builder.fun(fun);
                    builder.icon(icon);
                }
                case J4ICO -> {
                    builder.shape("ICO");
                    handleImageOrIcon(legacyValue, builder);
                }
                case J4IMG -> {
                    builder.shape("IMG");
                    handleImageOrIcon(legacyValue, builder);
                }
                case J1FUN -> {
                    // A non-empty exec keeps the fun set from args; break leaves the switch
                    // without using the legacy value as the fun.
                    if (args.getExec() != null && !args.getExec().isEmpty()) {
                        break;
                    }
                    builder.fun(legacyValue);
                }
                case NR, NRP, NRVE, NRVV, NRVL -> handleNumbers(legacyValue, args, builder, integers, decimals);
            }
        }

        // The resolved cmp is upper-cased and passed after the io shape and the ICO or IMG shapes,
        // so it is the last shape given to the builder.
        if (args.getCmp() != null && !args.getCmp().isBlank()) {
            String resolvedCmp = resolveDynamicAttribute(args.getCmp(), args.getReferenceCellValues());
            builder.shape(resolvedCmp.toUpperCase());
        }

        if (args.getLeaf() != null && args.getLeaf().equalsIgnoreCase("noselect")) {
            builder.disabled(true);
        }

        // With the M flag set, editable is passed again from forceEditable, after the value
        // derived from io.
        if (args.hasCellMFlag()) {
            builder.editable(args.isForceEditable());
            builder.hasMCell(args.hasCellMFlag());
        }

        // FUN uses pfk directly as the fun. SQL wraps tfk and pfk in an autocomplete search fun.
        // Either one is applied after the fun set by args or the type handlers. Both comparisons
        // ignore case.
        if (args.getTfk() != null && args.getTfk().equalsIgnoreCase("FUN")) {
            builder.fun(args.getPfk());
        } else if (args.getTfk() != null && args.getTfk().equalsIgnoreCase("SQL")) {
            builder.fun(FunBuilder.buildAsString(
                    FunHelper.AUTOC_DYN_SEARCH,
                    String.join(";", "OG", "", "[T1][P1]"),
                    args.getTfk(),
                    args.getPfk(),
                    "[K1]"
                    )
            );
        }

        if (args.getFmt() != null) {
            builder.fmt(args.getFmt());
        }

        TelbetixDataCell cell = builder.build();

        // Handle ext field after the cell is generated
        if (args.getExt() != null) {
            String resolvedExt = resolveDynamicAttribute(args.getExt(), args.getReferenceCellValues());
            LegacyTelbetixCellConverterExtension.resolveExtension(cell, resolvedExt);
        }

        return cell;
    }

    /** Converts back a TelbetixDataCell to a Telbetix Cell */
    public static TelbetixCell convertBack(TelbetixDataCell cell, String cellId) {

        // The object code starts as the cell's K value; only the BUTTON and BOOLEAN branches below
        // replace it.
        TelbetixObject obj = new TelbetixObject();
        obj.setType(cell.getObj().getT());
        obj.setParameter(cell.getObj().getP());
        obj.setCode(cell.getObj().getK());
        obj.setText(cell.getValue());
        obj.setI(cell.getIcon());
        obj.setExec(cell.getFun());

        PrimitiveEntity e = PrimitiveEntity.fromEntityClass(cell.getObj().getT() + cell.getObj().getP());

        if (e != null) {
            switch (e) {
                // Data icon "x", label "Go" and fun "F" give the code "B(Yes) I(x) T(Go) E(F)".
                // Missing parts are simply omitted.
                case BUTTON -> {
                    StringBuilder k = new StringBuilder();
                    k.append("B(Yes)");

                    if (cell.getData() != null) {
                        if (cell.getData().get("icon") != null) {
                            k.append(" I(").append(cell.getData().get("icon")).append(")");
                        }

                        if (cell.getData().get("label") != null) {
                            k.append(" T(").append(cell.getData().get("label")).append(")");
                        }
                    }

                    if (cell.getFun() != null) {
                        k.append(" E(").append(cell.getFun()).append(")");
                    }

                    obj.setCode(k.toString());
                }
                case BOOLEAN -> {
                    // Only a Boolean TRUE under "checked" gives "1". A missing data map, a missing
                    // key or any other value, including the string "true", gives an empty code.
                    if (cell.getData() == null
                            || cell.getData().get("checked") == null
                            || !Boolean.TRUE.equals(cell.getData().get("checked"))
                    ) {
                        obj.setCode("");
                    } else {
                        obj.setCode("1");
                    }
                }
            }
        }

        return TelbetixCellBuilder.builder().telbetixObject(obj).name(cellId).build();
    }

    /**
     *  Handles D8 fields (old-style dates)
     * @param format
     * @param builder
     */
    private static void handleDates(String legacyValue, String format, TelbetixDataCellBuilder builder) {
        // A blank value is left as convert set it. Trailing whitespace and every slash are removed
        // before parsing, and the result is written in yyyy-MM-dd form.
        if (!legacyValue.isBlank()) {
            try {
                // Slashes are removed before parsing
                LocalDate date = LocalDate.parse(
                        legacyValue.stripTrailing().replace("/",""),
                        DateTimeFormatter.ofPattern(format)
                );
                builder.value(date.format(DateTimeFormatter.ofPattern(yyyy_MM_dd_FORMAT)));
            } catch (Exception e) {
                // Set if there is an unexpected out of range date, otherwise empty
                if (!(legacyValue.startsWith("0")) && !legacyValue.isBlank()) {
                    builder.value(legacyValue);
                } else {
                    builder.value("");
                }
            }
        }
    }

    /**
     * Handles I12/I13 fields (old-style times)
     * @param inputFormat
     * @param outputFormat
     * @param builder
     */
    private static void handleTimes(String legacyValue, String inputFormat, String outputFormat, TelbetixDataCellBuilder builder) {
        // A blank value becomes "00:00:00". Otherwise colons are removed and spaces become zeros,
        // so " 9:30" with HHmm becomes "0930".
        if (!legacyValue.isBlank()) {
            // Remove ":" separators and turn spaces into zeros
            legacyValue = legacyValue.replaceAll(":","").replaceAll(" ","0");

            // Reset the cell value if its length is not correct
            if (legacyValue.length() > inputFormat.length()) {
                // A value longer than the input pattern becomes "00:00:00" even for the HH:mm
                // output, and the object code is not changed.
                builder.value("00:00:00");
            } else {
                // Short values are left-padded with zeros to the pattern length, so "930" becomes
                // "0930" and is formatted as "09:30".
                legacyValue = "0".repeat(inputFormat.length() - legacyValue.length()) + legacyValue;

                try {
                    LocalTime time = LocalTime.parse(
                            legacyValue,
                            DateTimeFormatter.ofPattern(inputFormat)
                    );

                    builder.value(time.format(DateTimeFormatter.ofPattern(outputFormat)));
                } catch (Exception e) {
                    LOGGER.error("Unable to parse Timestamp object {}", legacyValue, e);
                    builder.value("");
                } finally {
                    // The object code always receives the normalized digits, including when
                    // parsing fails.
                    builder.objK(legacyValue);
                }
            }
        } else {
            builder.value("00:00:00");
        }
    }

    /**
     * Handles I32 fields (old-style timestamps)
     * @param builder
     */
    private static void handleTimestamps(String legacyValue, TelbetixDataCellBuilder builder) {
        // After dashes and dots are removed, exactly 20 characters are required. They are cut
        // 4-2-2-2-2-2-6 and rejoined in the form yyyy-MM-dd-HH.mm.ss.ffffff. The digits themselves
        // are not validated, and any other length gives an empty value.
        legacyValue = legacyValue.replaceAll("-","").replaceAll("\\.","");

        if (legacyValue.isBlank() || legacyValue.length() != 20) {
            builder.value("");
            return;
        }

        String year = legacyValue.substring(0,4);
        String month = legacyValue.substring(4,6);
        String day = legacyValue.substring(6,8);
        String hour = legacyValue.substring(8,10);
        String minute = legacyValue.substring(10,12);
        String second = legacyValue.substring(12,14);
        String microseconds = legacyValue.substring(14);

        builder.value(String.format("%s-%s-%s-%s.%s.%s.%s", year, month, day, hour, minute, second, microseconds));
    }

    /**
     * Handles NR, NRP, NRVE, NRVV and NRVL fields
     */
    private static void handleNumbers(String legacyValue, LegacyTelbetixCellConverterArgs args, TelbetixDataCellBuilder builder, Integer integers, Integer decimals) throws Exception {
        // A blank value is left as convert set it, and in that case no INTEGERS or DECIMALS
        // settings are added.
        if (!legacyValue.isBlank()) {
            // Move a trailing minus sign to the front
            legacyValue = legacyValue.trim();
            // A trailing sign moves to the front, so "12,5-" becomes "-12,5".
            if (!legacyValue.isEmpty() && legacyValue.charAt(legacyValue.length()-1) == '-') {
                legacyValue = "-" + legacyValue.substring(0, legacyValue.length()-1);
            }

            try {
                // The grouping separator must be removed before the decimal separator is turned
                // into a dot; otherwise, with the defaults, that new dot would be stripped too.
                // "1.234,5" becomes "1234.5". A null separator makes replace throw, which the
                // catch turns into an empty value.
                String number = legacyValue
                        .replace(args.getGroupingSeparator(),"")
                        .replace(args.getDecimalSeparator(),".")
                ;

                builder.value(number);
            } catch (Exception e) {
                LOGGER.error("Unable to parse Number object {}", legacyValue, e);
                builder.value("");
            }

            if (integers != null) {
                builder.shapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.INTEGERS, integers);
            }

            if (decimals != null) {
                builder.shapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.DECIMALS, decimals);
            }
        }
    }

    /**
     * Handles the case where K is populated with an Object or an encoded value
     * @param legacyValue
     * @param builder
     */
    private static void handleImageOrIcon(String legacyValue, TelbetixDataCellBuilder builder) {
        // A match replaces the object with the three segments and shows the third one. A value
        // that does not match keeps the object and value that convert set.
        Matcher m = OBJECT_INTO_K_PATTERN.matcher(legacyValue);

        if (m.matches()) {
            builder.obj(m.group(1), m.group(2), m.group(3));
            builder.value(m.group(3));

            if (m.group(5) != null) {
                // The optional fifth segment is currently not used
            }
        }
   }

    /**
     * Each bracketed name is looked up after trailing whitespace is stripped, but the original
     * bracket text is what gets replaced. With A1 mapped to "NR", "[A1]P" becomes "NRP". Unknown
     * names stay in place, and a null attribute is returned as null.
     */
    private static String resolveDynamicAttribute(String attribute, Map<String, String> referenceCellValues) {
        if (attribute != null && attribute.contains("[")) {
            List<String> vars = RegexManager.parseExpressionBetweenSquareBrackets(attribute);

            for (String var: vars) {
                if (referenceCellValues != null) {
                    String cellValue = referenceCellValues.get(var.stripTrailing());

                    if (cellValue != null) {
                        attribute = attribute.replace("[" + var + "]", cellValue);
                    }
                }
            }
        }

        return attribute;
    }

}

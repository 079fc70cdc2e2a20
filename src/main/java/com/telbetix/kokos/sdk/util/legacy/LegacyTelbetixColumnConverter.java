/*
 * Builds a TelbetixDataColumn from a legacy column definition given as a map of attribute strings.
 * Callers pass the map to createArgs, which copies each attribute into a
 * LegacyTelbetixColumnConverterArgs by enum name. They then call convert, which interprets each
 * code and sets the matching builder property. The IO code is decoded through the
 * LegacyTelbetixColumnIO table, and the object code and length spec are split into parts. The EXT
 * string is resolved last into extra data attributes.
 */
package com.telbetix.kokos.sdk.util.legacy;

import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.util.FunBuilder;
import com.telbetix.kokos.sdk.util.FunHelper;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;

import java.util.Map;

/**
 * Converts the attributes of a legacy Telbetix column definition into a TelbetixDataColumn.
 */
public class LegacyTelbetixColumnConverter {

    /**
     * Constant names are the exact keys looked up in the attribute map, so renaming a constant
     * changes which attribute is read.
     */
    public enum COLUMN_ATTRIBUTE {
        Cod,
        Txt,
        Ogg,
        Fill,
        IO,
        Cmp,
        Ext,
        Dpy,
        Lun,
        Formula,
        TfK,
        PfK,
        SfK,
        Fmt,
        Tooltip,
        SrcFun,
        Map
    }

    /**
     * Maps each single-letter IO code to visibility, editability and a default shape. A null entry
     * means convert leaves that property unset; for example, H gives visible false with editable
     * null.
     */
    public enum LegacyTelbetixColumnIO {
        H(false, null, null),
        G(false, null, null),
        M(false, null, null),
        P(false, null, null),
        I(true, true, null),
        B(true, true, null),
        C(true, true, "CMB"),
        E(true, true, "ACP"),
        O(true, false, null);

        private final Boolean visible;
        private final Boolean editable;
        private final String shape;

        private LegacyTelbetixColumnIO(Boolean visible, Boolean editable, String shape) {
            this.visible = visible;
            this.editable = editable;
            this.shape = shape;
        }

        /**
         * Compares the trimmed code with constant names case-sensitively: " E " gives E, while
         * "e", an unknown code and null all give null.
         */
        public static LegacyTelbetixColumnIO fromLegacyCode(String legacyIo) {
            if (legacyIo != null) {
                for (LegacyTelbetixColumnIO io : LegacyTelbetixColumnIO.values()) {
                    if (io.name().equals(legacyIo.trim())) {
                        return io;
                    }
                }
            }
            return null;
        }

        public Boolean isVisible() {
            return visible;
        }

        public Boolean isEditable() {
            return editable;
        }

        public String getShape() {
            return shape;
        }
    }

    /**
     * Any attribute missing from the map leaves its field null, which convert treats as not given.
     */
    public static LegacyTelbetixColumnConverterArgs createArgs(Map<String, String> attributes) {
        LegacyTelbetixColumnConverterArgs args = new LegacyTelbetixColumnConverterArgs();
        args.setOgg(attributes.get(COLUMN_ATTRIBUTE.Ogg.name()));
        args.setCmp(attributes.get(COLUMN_ATTRIBUTE.Cmp.name()));
        args.setIo(attributes.get(COLUMN_ATTRIBUTE.IO.name()));
        args.setExt(attributes.get(COLUMN_ATTRIBUTE.Ext.name()));
        args.setLun(attributes.get(COLUMN_ATTRIBUTE.Lun.name()));
        args.setTfk(attributes.get(COLUMN_ATTRIBUTE.TfK.name()));
        args.setPfk(attributes.get(COLUMN_ATTRIBUTE.PfK.name()));
        args.setSfk(attributes.get(COLUMN_ATTRIBUTE.SfK.name()));
        args.setTooltip(attributes.get(COLUMN_ATTRIBUTE.Tooltip.name()));
        args.setFill(attributes.get(COLUMN_ATTRIBUTE.Fill.name()));
        args.setFormula(attributes.get(COLUMN_ATTRIBUTE.Formula.name()));
        args.setDpy(attributes.get(COLUMN_ATTRIBUTE.Dpy.name()));
        args.setSrcFun(attributes.get(COLUMN_ATTRIBUTE.SrcFun.name()));
        args.setMap(attributes.get(COLUMN_ATTRIBUTE.Map.name()));
        return args;
    }
    
    /**
     * Fills the cell variant of the args from the Ogg, Cmp, IO, Formula, Ext and Fmt attributes
     * only.
     */
    public static LegacyTelbetixCellConverterArgs createCellArgs(Map<String, String> attributes) {
        LegacyTelbetixCellConverterArgs args = new LegacyTelbetixCellConverterArgs();
        args.setOgg(attributes.get(COLUMN_ATTRIBUTE.Ogg.name()));
        args.setCmp(attributes.get(COLUMN_ATTRIBUTE.Cmp.name()));
        args.setIo(attributes.get(COLUMN_ATTRIBUTE.IO.name()));
        args.setFormula(attributes.get(COLUMN_ATTRIBUTE.Formula.name()));
        args.setExt(attributes.get(COLUMN_ATTRIBUTE.Ext.name()));
        args.setFmt(attributes.get(COLUMN_ATTRIBUTE.Fmt.name()));
        return args;
    }

    public static TelbetixDataColumn convert(String id, String title, LegacyTelbetixColumnConverterArgs args) {
        TelbetixDataColumnBuilder column = TelbetixDataColumnBuilder.builder();

        LegacyTelbetixColumnIO io = LegacyTelbetixColumnIO.fromLegacyCode(args.getIo());
        column.visible(io != null ? io.isVisible() : null);
        column.editable(io != null ? io.isEditable() : null);

        // An IO value containing "[" matches no enum constant, so io is null above. This step
        // turns editable back on; for example, "I[x]" yields visible null and editable true.
        if (args.getIo() != null && args.getIo().contains("[")) {
            column.editable(true);
        }

        Integer integers = null;
        Integer decimals = null;
        if (args.getLun() != null && !args.getLun().isBlank()) {
            // Lun holds integers;decimals. "10;2" gives 10 and 2, while "10;" splits into one
            // element and leaves decimals null. A non-numeric part throws NumberFormatException.
            if (args.getLun().contains(";")) {
                String[] t = args.getLun().split(";");
                integers = Integer.parseInt(t[0]);
                if (t.length > 1) {
                    decimals = Integer.parseInt(t[1]);
                }
            } else {
                integers = Integer.parseInt(args.getLun());
            }
        }

        if (args.getOgg() != null && !args.getOgg().isBlank()) {
            String ogg = args.getOgg();
            if (args.getOgg().contains("|")) {
                ogg = args.getOgg().split("\\|")[0];
            }
            // Only the part before the first | is used. Its first two characters become the first
            // constructor argument and the rest the second: "NRABC|X" gives ("NR", "ABC"), and "N"
            // gives ("N", "").
            column.obj(new TelbetixDataObj(ogg.length() > 1 ? ogg.substring(0, 2) : ogg, ogg.length() > 2 ? ogg.substring(2) : ""));

            // Numeric objects take Lun as integer and decimal digits, while any other object takes
            // the integer part as its maximum length.
            if (ogg.startsWith("NR")) {
                column.integers(integers);
                column.decimals(decimals);
            } else {
                column.maxLength(integers);
            }
            if (integers != null) {
                column.length(integers);
            }
        } else {
            // Without an object code, both length properties are set from Lun, even when it is
            // null.
            column.maxLength(integers);
            column.length(integers);
        }

        // Only ASSE, SERIE and K01 are recognised, case-insensitively; any other Fill value is
        // ignored.
        if (args.getFill() != null) {
            if (args.getFill().equalsIgnoreCase("ASSE")) {
                column.fill("AXIS");
            } else if (args.getFill().equalsIgnoreCase("SERIE")) {
                column.fill("SERIES");
            } else if (args.getFill().equalsIgnoreCase("K01")) {
                column.key(true);
            }
        }
        if (title != null) {
            // Each | in the title becomes a line break, so "Net|Amount" gives "Net\nAmount".
            column.title(title.replaceAll("\\|", "\n"));
        }
        if (args.getDpy() != null) {
            if (args.getDpy().equalsIgnoreCase("R")) {
                column.hideValuesRepetitions(true);
            }
        }
        column.name(id);
        column.formula(args.getFormula());

        // Only "no" sets the tooltip; any other value leaves the builder default in place.
        if (args.getTooltip() != null && args.getTooltip().equalsIgnoreCase("no")) {
            column.tooltip(false);
        }
        String fun = parseTFK(args.getTfk(), args.getPfk());
        if (fun != null) {
            column.fun(fun);
        }
        
        // A non-blank Cmp wins over the IO default shape. IO "C" with a blank Cmp gives CMB, while
        // Cmp "txt" gives TXT.
        if (args.getCmp() != null && !args.getCmp().isBlank()) {
            column.shape(args.getCmp().toUpperCase());
        } else if (io != null && io.getShape() != null) {
            column.shape(io.getShape());
        }
        
        column.srcFun(args.getSrcFun());
        column.map(args.getMap());
        
        // Extension attributes are applied after all other properties, each as a data attribute,
        // so a recognised key arrives under both its raw and derived names.
        if (args.getExt() != null) {
            Map<String, Object> result = LegacyTelbetixCellConverterExtension.resolveExtension(args.getExt());
            result.forEach((k, v) -> column.dataAttribute(k, v));
        }

        return column.build();
    }

    /**
     * Yields null unless both tfk and pfk are given, and callers then leave the fun unset. The
     * layout field converter applies the same rules through this method.
     */
    public static String parseTFK(String tfk, String pfk) {
        // a FUN type means the parameter already holds the fun to call
        if (tfk != null && pfk != null && tfk.equalsIgnoreCase("FUN")) {
            return pfk;
        }
        if (tfk != null && pfk != null) {
            // otherwise build a dynamic search fun on the given type and parameter
            return FunBuilder.buildAsString(FunHelper.AUTOC_DYN_SEARCH, String.join(";", "OG", "", "[T1][P1]"), tfk, pfk, "[K1]");
        }
        return null;
    }
}

/*
 * Builds a TelbetixLayoutField from the attributes of a legacy XML layout field. createArgs copies
 * the attribute map into a LegacyTelbetixLayoutFieldConverterArgs by enum name. convert then maps
 * those strings onto the field: id and title, object code, tooltip, the fun from
 * LegacyTelbetixColumnConverter.parseTFK, shape, extension data, input settings, a fixed value,
 * position and size, and the mandatory flag. Numbers are parsed with Integer.parseInt, so a
 * malformed number makes convert throw.
 */
package com.telbetix.kokos.sdk.util.legacy;

import com.telbetix.kokos.sdk.model.data.TelbetixDataCellInputSettingsKeys;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutField;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.Map;
import java.util.TreeMap;

/**
 * Converts the attributes of a legacy XML layout field into a TelbetixLayoutField.
 */
public class LegacyTelbetixLayoutFieldConverter {
    /**
     * Constant names are the XML attribute keys; Height and For are stored in the hei and format
     * fields of the args.
     */
    public static enum XML_LAYOUT_FIELD_ATTRIBUTE {
        Nam,
        Fun,
        Ori,
        Par,
        Cmp,
        Ogg,
        Txt,
        Dec,
        PfK,
        TfK,
        SfK,
        Lun,
        Row,
        Col,
        Tooltip,
        Ext,
        FldSty,
        Obb,
        UseAs,
        Height,
        SrcFun,
        Map,
        For,
        Cio
    }

    /**
     * An attribute missing from the map leaves the matching args field null.
     */
    public static LegacyTelbetixLayoutFieldConverterArgs createArgs(Map<String, String> attributes) {
        LegacyTelbetixLayoutFieldConverterArgs layoutArgs = new LegacyTelbetixLayoutFieldConverterArgs();

        layoutArgs.setName(attributes.get(XML_LAYOUT_FIELD_ATTRIBUTE.Nam.name()));
        layoutArgs.setCol(attributes.get(XML_LAYOUT_FIELD_ATTRIBUTE.Col.name()));
        layoutArgs.setFun(attributes.get(XML_LAYOUT_FIELD_ATTRIBUTE.Fun.name()));
        layoutArgs.setOri(attributes.get(XML_LAYOUT_FIELD_ATTRIBUTE.Ori.name()));
        layoutArgs.setPar(attributes.get(XML_LAYOUT_FIELD_ATTRIBUTE.Par.name()));
        layoutArgs.setRow(attributes.get(XML_LAYOUT_FIELD_ATTRIBUTE.Row.name()));
        layoutArgs.setObb(attributes.get(XML_LAYOUT_FIELD_ATTRIBUTE.Obb.name()));
        layoutArgs.setUseAs(attributes.get(XML_LAYOUT_FIELD_ATTRIBUTE.UseAs.name()));
        layoutArgs.setDec(attributes.get(XML_LAYOUT_FIELD_ATTRIBUTE.Dec.name()));
        layoutArgs.setLun(attributes.get(XML_LAYOUT_FIELD_ATTRIBUTE.Lun.name()));
        layoutArgs.setPfk(attributes.get(XML_LAYOUT_FIELD_ATTRIBUTE.PfK.name()));
        layoutArgs.setSfk(attributes.get(XML_LAYOUT_FIELD_ATTRIBUTE.SfK.name()));
        layoutArgs.setTfk(attributes.get(XML_LAYOUT_FIELD_ATTRIBUTE.TfK.name()));
        layoutArgs.setTxt(attributes.get(XML_LAYOUT_FIELD_ATTRIBUTE.Txt.name()));
        layoutArgs.setTooltip(attributes.get(XML_LAYOUT_FIELD_ATTRIBUTE.Tooltip.name()));
        layoutArgs.setExt(attributes.get(XML_LAYOUT_FIELD_ATTRIBUTE.Ext.name()));
        layoutArgs.setHei(attributes.get(XML_LAYOUT_FIELD_ATTRIBUTE.Height.name()));
        layoutArgs.setSrcFun(attributes.get(XML_LAYOUT_FIELD_ATTRIBUTE.SrcFun.name()));
        layoutArgs.setMap(attributes.get(XML_LAYOUT_FIELD_ATTRIBUTE.Map.name()));
        layoutArgs.setCmp(attributes.get(XML_LAYOUT_FIELD_ATTRIBUTE.Cmp.name()));
        layoutArgs.setOgg(attributes.get(XML_LAYOUT_FIELD_ATTRIBUTE.Ogg.name()));
        layoutArgs.setFldSty(attributes.get(XML_LAYOUT_FIELD_ATTRIBUTE.FldSty.name()));
        layoutArgs.setFormat(attributes.get(XML_LAYOUT_FIELD_ATTRIBUTE.For.name()));

        return layoutArgs;
    }

    /**
     * Value given to a fixed field whose parameters carry no CST entry.
     */
    private static final String FIXED_VALUE_EMPTY_MARKER = "#FIXED_VALUE_EMPTY#";

    public static TelbetixLayoutField convert(LegacyTelbetixLayoutFieldConverterArgs layoutArgs) throws Exception {
        TelbetixLayoutField field = new TelbetixLayoutField();

        field.setId(layoutArgs.getName());
        field.setTitle(layoutArgs.getTxt());

        // Unlike the column converter, this does not cut the code at |, and an empty value still
        // creates an object. "NRABC" gives ("NR", "ABC"), and "" gives ("", "").
        if (layoutArgs.getOgg() != null) {
            field.setObj(new TelbetixDataObj(
                layoutArgs.getOgg().length() > 1 ? layoutArgs.getOgg().substring(0, 2) : layoutArgs.getOgg(),
                layoutArgs.getOgg().length() > 2 ? layoutArgs.getOgg().substring(2) : ""
            ));
        }

        if (layoutArgs.getTooltip() != null) {
            // Only "yes" turns the tooltip on, and any other present value turns it off. This is
            // the reverse of the column converter, which reacts only to "no".
            field.setTooltip(layoutArgs.getTooltip().equalsIgnoreCase("yes"));
        }

        String fun = LegacyTelbetixColumnConverter.parseTFK(layoutArgs.getTfk(), layoutArgs.getPfk());
        if (fun != null) {
            field.setFun(fun);
        }
        if (layoutArgs.getCmp() != null && !layoutArgs.getCmp().isBlank()) {
            field.setShape(layoutArgs.getCmp().toUpperCase());
        }

        field.setSrcFun(layoutArgs.getSrcFun());
        field.setMap(layoutArgs.getMap());

        // If the field already has a data map, the EXT entries are merged into it and replace
        // equal keys; otherwise the resolved map itself becomes the data.
        if (layoutArgs.getExt() != null) {
            Map<String, Object> result = LegacyTelbetixCellConverterExtension.resolveExtension(layoutArgs.getExt());
            if (field.getData() == null) {
                field.setData(result);
            } else {
                result.forEach((k, v) -> field.getData().put(k, v));
            }
        }

        if (layoutArgs.getFormat() != null) {
            // Only format UC is recognised, case-insensitively, and it forces uppercase input.
            if (layoutArgs.getFormat().equalsIgnoreCase("UC")) {
                field.setInputSettingsAttribute(TelbetixDataCellInputSettingsKeys.FORCE_UPPERCASE, true);
            }
        }

        // A fixed value is set only when Ori is D, Fun is FIX and Par is present, with Ori and Fun
        // compared case-insensitively.
        if (layoutArgs.getOri() != null && layoutArgs.getOri().equalsIgnoreCase("D")) {
            if (layoutArgs.getFun() != null && layoutArgs.getFun().equalsIgnoreCase("FIX")) {
                if (layoutArgs.getPar() != null) {
                    // Case-insensitive ordering lets the CST key match in any case. Par
                    // "[CST[ABC]]" or "[cst[ABC]]" gives the value ABC, and a Par without it gives
                    // the empty marker.
                    TreeMap<String, String> parAttr = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                    parAttr.putAll(RegexManager.parseKeyValueBetweenBrackets(layoutArgs.getPar()));
                    field.setValue(parAttr.getOrDefault("cst", FIXED_VALUE_EMPTY_MARKER));
                }
            }
        }

        // Lun and Height are parsed without an empty check, so an empty string throws
        // NumberFormatException, while Col and Row below skip empty values.
        if (layoutArgs.getLun() != null) {
            field.setAbsoluteLength(Integer.parseInt(layoutArgs.getLun()));
        }

        if (layoutArgs.getCol() != null && !layoutArgs.getCol().isEmpty()) {
            field.setAbsoluteColumn(Integer.parseInt(layoutArgs.getCol()));
        }

        if (layoutArgs.getRow() != null && !layoutArgs.getRow().isEmpty()) {
            field.setAbsoluteRow(Integer.parseInt(layoutArgs.getRow()));
        }

        if (layoutArgs.getObb() != null) {
            // Obb 1, or O in either case, marks the field mandatory; other values leave the flag
            // untouched.
            if (layoutArgs.getObb().equalsIgnoreCase("1") || layoutArgs.getObb().equalsIgnoreCase("O")) {
                field.setMandatory(true);
            }
        }

        if (layoutArgs.getHei() != null) {
            field.setAbsoluteHeight(Integer.parseInt(layoutArgs.getHei()));
        }

        // The style name and useAs are copied even when null.
        field.setStyleName(layoutArgs.getFldSty());
        field.setUseAs(layoutArgs.getUseAs());

        return field;
    }
}

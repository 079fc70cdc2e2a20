/*
 * Mutable holder of the legacy column settings that LegacyTelbetixCellConverter.convert reads when
 * it builds a cell. Most values are raw strings, taken as given and never validated here. The
 * converter parses them instead: it splits lun, resolves placeholders in ogg, io, cmp and ext
 * against referenceCellValues, and compares tooltip, leaf and tfk without regard to case. Number
 * parsing uses the decimal and grouping separators, which default to a comma and a dot.
 */
package com.telbetix.kokos.sdk.util.legacy;

import java.util.Map;

public class LegacyTelbetixCellConverterArgs {
    /** Cell shape */
    private String cmp;
    /** Quantity of decimals */
    private String dec;
    /** Exec field */
    private String exec;
    /** Extension string (to be parsed) */
    private String ext;
    /** Icon */
    private String icon;
    /** Input/Output + (S)how fields */
    private String io;
    /** Length and decimals (format: 10;2) */
    private String lun;
    /** Height */
    private String hei;
    /** Format */
     private String fmt;
    /** Object settings (type and parameter, optionally followed by "|" and a code) */
    private String ogg;
    /** Primary Function Key */
    private String pfk;
    /** Secondary Function Key */
    private String sfk;
    /** Text Format */
    private String txt;
    /** Tooltip presence */
    private String tooltip;
    /** Fill (to make the cell expand fully) */
    private String fill;
    /** Formula */
    private String formula;
    /** Leaf */
    private String leaf;
    /** Display setting */
    private String dpy;

    /** Type of the function key (e.g. FUN or SQL) */
    private String tfk;

    /** Style */
    private Map<String, String> referenceStyle;
    /**
     * Passed to the builder as the style name; a bracket-format button value with an S key
     * supplies the style name again.
     */
    private String referenceStyleName;

    /**
     * When true, convert sets editable from forceEditable instead of the io code.
     */
    private boolean hasCellMFlag;
    /**
     * Has an effect only when hasCellMFlag is true.
     */
    private boolean forceEditable;

    /** References to value of cells that may be used in ext, style or other fields that support dynamic attributes */
    private Map<String, String> referenceCellValues;

    /**
     * Each occurrence in a number value is replaced with a dot, after the grouping separator has
     * been removed.
     */
    private String decimalSeparator = ",";
    /**
     * Every occurrence is removed from number values before the decimal separator is converted.
     */
    private String groupingSeparator = ".";

    public String getCmp() {
        return cmp;
    }

    public void setCmp(String cmp) {
        this.cmp = cmp;
    }

    public String getDec() {
        return dec;
    }

    public void setDec(String dec) {
        this.dec = dec;
    }

    public String getExec() {
        return exec;
    }

    public void setExec(String exec) {
        this.exec = exec;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * May contain bracketed placeholders, which convert resolves before it parses the IO code.
     */
    public String getIo() {
        return io;
    }

    public void setIo(String io) {
        this.io = io;
    }

    /**
     * Read by convert as "integers" or "integers;decimals". A non-numeric part makes convert throw
     * a NumberFormatException.
     */
    public String getLun() {
        return lun;
    }

    public void setLun(String lun) {
        this.lun = lun;
    }

    public String getHei() {
        return hei;
    }

    public void setHei(String hei) {
        this.hei = hei;
    }

    public String getFmt() {
        return fmt;
    }

    public void setFmt(String fmt) {
        this.fmt = fmt;
    }

    /**
     * convert resolves placeholders and splits off the part after "|"; the two extractors below do
     * neither.
     */
    public String getOgg() {
        return ogg;
    }

    public void setOgg(String ogg) {
        this.ogg = ogg;
    }

    public String getPfk() {
        return pfk;
    }

    public void setPfk(String pfk) {
        this.pfk = pfk;
    }

    public String getSfk() {
        return sfk;
    }

    public void setSfk(String sfk) {
        this.sfk = sfk;
    }

    public String getTfk() {
        return tfk;
    }

    public void setTfk(String tfk) {
        this.tfk = tfk;
    }

    public String getTxt() {
        return txt;
    }

    public void setTxt(String txt) {
        this.txt = txt;
    }

    /** Extracts the object type from ogg */
    public String getObjType() {
        // The first two characters are the type, and a one-character ogg is the type itself. No
        // placeholder or "|" handling is done, so "TP|K" gives the type "TP".
        if (ogg != null) {
            return ogg.length() > 1 ? ogg.substring(0, 2) : ogg;
        }

        return "";
    }

    /** Extracts the object parameter from ogg */
    public String getObjParameter() {
        // The parameter is everything after the first two characters. "NRP" gives "P", while
        // "TP|K" gives "|K".
        return ogg != null && ogg.length() > 2 ? ogg.substring(2) : "";
    }

    public Map<String, String> getReferenceStyle() {
        return referenceStyle;
    }

    public void setReferenceStyle(Map<String, String> referenceStyle) {
        this.referenceStyle = referenceStyle;
    }

    public String getReferenceStyleName() {
        return referenceStyleName;
    }

    public void setReferenceStyleName(String referenceStyleName) {
        this.referenceStyleName = referenceStyleName;
    }

    public Map<String, String> getReferenceCellValues() {
        return referenceCellValues;
    }

    /**
     * Keys are matched against the bracket text with trailing whitespace stripped. A null map
     * leaves every placeholder unresolved.
     */
    public void setReferenceCellValues(Map<String, String> referenceCellValues) {
        this.referenceCellValues = referenceCellValues;
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public String getFill() {
        return fill;
    }

    public void setFill(String fill) {
        this.fill = fill;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getLeaf() {
        return leaf;
    }

    public void setLeaf(String leaf) {
        this.leaf = leaf;
    }

    public boolean isForceEditable() {
        return forceEditable;
    }

    public void setForceEditable(boolean forceEditable) {
        this.forceEditable = forceEditable;
    }

    public void setHasCellMFlag(boolean hasCellMFlag) {
        this.hasCellMFlag = hasCellMFlag;
    }

    public boolean hasCellMFlag() {
        return hasCellMFlag;
    }

    public String getDecimalSeparator() {
        return decimalSeparator;
    }

    /**
     * A null separator makes the number conversion fail, so the cell's value becomes empty.
     */
    public void setDecimalSeparator(String decimalSeparator) {
        this.decimalSeparator = decimalSeparator;
    }

    public String getGroupingSeparator() {
        return groupingSeparator;
    }

    public void setGroupingSeparator(String groupingSeparator) {
        this.groupingSeparator = groupingSeparator;
    }

    public String getDpy() {
        return dpy;
    }

    public void setDpy(String dpy) {
        this.dpy = dpy;
    }

}

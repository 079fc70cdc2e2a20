/*
 * Mutable holder for one column's legacy attributes plus the context convert needs: reference
 * style, reference cell values for bracket placeholders, the M-flag override and number
 * separators. The trailing field comments give each field's legacy attribute name. getObjType and
 * getObjParameter split Obj the same way convert does, into the first two characters and the rest.
 * Separators default to "." for decimals and "," for grouping, and handleNumbers strips and
 * replaces them.
 */
package com.telbetix.kokos.sdk.util.legacy;

import java.util.Map;

public class LegacyTelbetixCellConverterArgs {
	// Obj=OG;PR;0;NumRif;SP;LG;DTA
	private String cmp; // SP
	private String dec; // DEC
	private String exec; // exe
	private String ext; // Esk
	private String icon; // Icon
	private String io; // Io
	/**
	 * Parsed with Integer.parseInt as "integers" or "integers;decimals", so any non-numeric part
	 * makes convert throw.
	 */
	private String lun; // LUN
	/**
	 * convert resolves bracket placeholders in this value, but its NR prefix check and the getters
	 * below read it raw.
	 */
	private String ogg; // Obj
	private String pfk; // PF1
	private String sfk; // SF1
	/**
	 * Compared ignoring case: "FUN" uses pfk as the function, and "SQL" builds a dynamic search
	 * function from pfk.
	 */
	private String tfk; // TF1
	private String txt; // Txt
	private String eTxt; // ETxt
	private String fmt; // Fmt
	/**
	 * Only "yes", in any case, turns the tooltip on.
	 */
	private String tooltip; // AlwaysInfotip
	private String fill; // Fill
	private String formula; // Formula
	/**
	 * Only "noselect", in any case, disables the cell.
	 */
	private String leaf; // Leaf
	private String hei; // Height (for selectable table)
	private String dpy; // Visible
	private String state; // state
	/**
	 * Attribute-name to value map, in the shape createReferenceStyle returns, passed to the
	 * builder unchanged.
	 */
	private Map<String, String> referenceStyle;
	private String referenceStyleName;
	/**
	 * When true, convert sets editable from forceEditable, overriding what Io gave.
	 */
	private boolean hasCellMFlag;
	private boolean forceEditable; // it is used to force a cell as editable, no matter of the presence of the M flag
	/**
	 * Names to values used to resolve square-bracket placeholders in Obj, Io, Cmp and Ext. When
	 * null, placeholders stay unresolved.
	 */
	private Map<String, String> referenceCellValues;
	/**
	 * Both are used as literal text in String.replace, so they must not be null.
	 */
	private String decimalSeparator = ".";
	private String groupingSeparator = ",";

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

	public String getIo() {
		return io;
	}

	public void setIo(String io) {
		this.io = io;
	}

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

	/**
	 * For example, "NRP" gives "NR", and a one-character ogg is returned whole. This reads the raw
	 * ogg, so with "NRP|5" getObjParameter gives "P|5".
	 */
	public String getObjType() {
		if (ogg != null) {
			return ogg.length() > 1 ? ogg.substring(0, 2) : ogg;
		}
		return "";
	}

	public String getObjParameter() {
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

	public String getETxt() {
		return eTxt;
	}

	public void setETxt(String eTxt) {
		this.eTxt = eTxt;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getState() {
		return state;
	}

}

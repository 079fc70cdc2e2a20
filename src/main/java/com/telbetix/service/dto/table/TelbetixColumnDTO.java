/*
 * Describes one table column for the client as twenty strings and one Boolean, all with plain
 * getters and setters. There is no logic and no default, so every property is null until it is
 * set.
 */
package com.telbetix.service.dto.table;

import java.io.Serializable;

/**
 * A column of a table, as sent to the client.
 */
public class TelbetixColumnDTO implements Serializable {

	private static final long serialVersionUID = 1L;
	private String code;
	private String text;
	private String lun;
	private String fill;
	private String dpy;
	private String tip;
	private String aut;
	private String eTxt;
	private String grp;
	private String ogg;
	private String io;
	private String extension;
	private String formula;
	private String tfk;
	private String pfk;
	private String sfk;
	private String cmp;
	private String graphComp;
	private String canonicalForm;
	private String oavCanonicalForm;
	/**
	 * A Boolean object, not a primitive, so null (unset) stays distinct from false.
	 */
	private Boolean tooltip;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getLun() {
		return lun;
	}

	public void setLun(String lun) {
		this.lun = lun;
	}

	public String getFill() {
		return fill;
	}

	public void setFill(String fill) {
		this.fill = fill;
	}

	public String getDpy() {
		return dpy;
	}

	public void setDpy(String dpy) {
		this.dpy = dpy;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public String getAut() {
		return aut;
	}

	public void setAut(String aut) {
		this.aut = aut;
	}

	/**
	 * The accessors are spelled geteTxt and seteTxt, which bean introspection reads as the
	 * property eTxt. Renaming them to getETxt and setETxt would make standard introspection name
	 * the property ETxt instead.
	 */
	public String geteTxt() {
		return eTxt;
	}

	public void seteTxt(String eTxt) {
		this.eTxt = eTxt;
	}

	public String getGrp() {
		return grp;
	}

	public void setGrp(String grp) {
		this.grp = grp;
	}

	public String getOgg() {
		return ogg;
	}

	public void setOgg(String ogg) {
		this.ogg = ogg;
	}

	/**
	 * The field io is exposed as getIO and setIO. Standard bean introspection keeps a name whose
	 * first two letters are upper case as it is, so it sees this property as IO, not io.
	 */
	public String getIO() {
		return io;
	}

	public void setIO(String io) {
		this.io = io;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	public String getTfk() {
		return tfk;
	}

	public void setTfk(String tfk) {
		this.tfk = tfk;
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

	public String getCmp() {
		return cmp;
	}

	public void setCmp(String cmp) {
		this.cmp = cmp;
	}

	public String getGraphComp() {
		return graphComp;
	}

	public void setGraphComp(String graphComp) {
		this.graphComp = graphComp;
	}

	public String getCanonicalForm() {
		return canonicalForm;
	}

	public void setCanonicalForm(String canonicalForm) {
		this.canonicalForm = canonicalForm;
	}

	public String getOavCanonicalForm() {
		return oavCanonicalForm;
	}

	public void setOavCanonicalForm(String oavCanonicalForm) {
		this.oavCanonicalForm = oavCanonicalForm;
	}

	public Boolean getTooltip() {
		return tooltip;
	}

	public void setTooltip(Boolean tooltip) {
		this.tooltip = tooltip;
	}
}

/*
 * Carries the raw layout field attribute strings from createArgs to convert without parsing them.
 * Each value is interpreted only when convert reads it.
 */
package com.telbetix.kokos.sdk.util.legacy;

/**
 * Plain holder of the layout field attributes read by LegacyTelbetixLayoutFieldConverter.convert;
 * every field may be null.
 */
public class LegacyTelbetixLayoutFieldConverterArgs {
    /**
     * Becomes the field id.
     */
    private String name;
    /**
     * Object code, split into a two-character type and the remainder.
     */
    private String ogg;
    /**
     * Column position, parsed as an int only when non-empty.
     */
    private String col;
    /**
     * Filled from the For attribute; UC forces uppercase input.
     */
    private String format;
    /**
     * Together with ori and par, decides a fixed value: Fun FIX with Ori D takes the CST entry of
     * par as the value.
     */
    private String fun;
    private String luv;
    /**
     * 1, or O in any case, marks the field mandatory.
     */
    private String obb;
    private String ori;
    /**
     * Bracketed key/value string, searched case-insensitively for CST.
     */
    private String par;
    /**
     * Row position, parsed as an int only when non-empty.
     */
    private String row;
    private String vte;
    /**
     * Copied to the field's useAs property, even when null.
     */
    private String useAs;
    private String ext;
    /**
     * Shape code, uppercased when non-blank.
     */
    private String cmp;
    /**
     * Becomes the field title.
     */
    private String txt;
    /**
     * Absolute length, parsed with Integer.parseInt whenever non-null, so any non-null value must
     * be a valid int.
     */
    private String lun;
    /**
     * Filled from the Height attribute and parsed as the absolute height, with the same rule as
     * lun.
     */
    private String hei;
    private String dec;
    /**
     * Passed with pfk to parseTFK, where FUN makes pfk the fun itself.
     */
    private String tfk;
    private String sfk;
    private String pfk;
    /**
     * Only yes enables the tooltip; any other present value disables it.
     */
    private String tooltip;
    private String srcFun;
    private String map;
    /**
     * Passed through as the field style name.
     */
    private String fldSty;

    public String getUseAs() {
        return useAs;
    }

    public void setUseAs(String useAs) {
        this.useAs = useAs;
    }

    public String getCol() {
        return col;
    }

    public void setCol(String col) {
        this.col = col;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getFun() {
        return fun;
    }

    public void setFun(String fun) {
        this.fun = fun;
    }

    public String getLuv() {
        return luv;
    }

    public void setLuv(String luv) {
        this.luv = luv;
    }

    public String getObb() {
        return obb;
    }

    public void setObb(String obb) {
        this.obb = obb;
    }

    public String getOri() {
        return ori;
    }

    public void setOri(String ori) {
        this.ori = ori;
    }

    public String getPar() {
        return par;
    }

    public void setPar(String par) {
        this.par = par;
    }

    public String getRow() {
        return row;
    }

    public void setRow(String row) {
        this.row = row;
    }

    public String getVte() {
        return vte;
    }

    public void setVte(String vte) {
        this.vte = vte;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getCmp() {
        return cmp;
    }

    public void setCmp(String cmp) {
        this.cmp = cmp;
    }

    public String getTxt() {
        return txt;
    }

    public void setTxt(String txt) {
        this.txt = txt;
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

    public String getDec() {
        return dec;
    }

    public void setDec(String dec) {
        this.dec = dec;
    }

    public String getTfk() {
        return tfk;
    }

    public void setTfk(String tfk) {
        this.tfk = tfk;
    }

    public String getSfk() {
        return sfk;
    }

    public void setSfk(String sfk) {
        this.sfk = sfk;
    }

    public String getPfk() {
        return pfk;
    }

    public void setPfk(String pfk) {
        this.pfk = pfk;
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public String getSrcFun() {
        return srcFun;
    }

    public void setSrcFun(String srcFun) {
        this.srcFun = srcFun;
    }

    public String getMap() {
        return map;
    }

    public void setMap(String map) {
        this.map = map;
    }

    public String getOgg() {
        return ogg;
    }

    public void setOgg(String ogg) {
        this.ogg = ogg;
    }

    public String getFldSty() {
        return fldSty;
    }

    public void setFldSty(String fldSty) {
        this.fldSty = fldSty;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

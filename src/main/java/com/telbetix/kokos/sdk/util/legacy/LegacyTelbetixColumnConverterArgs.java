/*
 * Carries the raw column attribute strings from createArgs to convert, with no parsing or checking
 * of its own. Each value is interpreted only when convert reads it through its getter.
 */
package com.telbetix.kokos.sdk.util.legacy;

/**
 * Plain holder of the column attributes read by LegacyTelbetixColumnConverter.convert; every field
 * may be null.
 */
public class LegacyTelbetixColumnConverterArgs {
    /**
     * Shape code; when non-blank it is uppercased and overrides the shape implied by io.
     */
    private String cmp;
    /**
     * Bracketed EXT string, passed whole to LegacyTelbetixCellConverterExtension.resolveExtension.
     */
    private String ext;
    /**
     * IO letter, trimmed and matched against LegacyTelbetixColumnIO; a value containing [ forces
     * the column editable.
     */
    private String io;
    /**
     * Length spec, either integers or integers;decimals, with each part parsed as an int.
     */
    private String lun;
    /**
     * Object code whose first two characters form the type; anything from the first | on is
     * dropped.
     */
    private String ogg;
    /**
     * Used as the fun itself when tfk is FUN, and otherwise as a parameter of the built fun.
     */
    private String pfk;
    private String sfk;
    /**
     * When both tfk and pfk are set, they decide the column fun through parseTFK.
     */
    private String tfk;
    private String txt;
    private String tooltip;
    private String fill;
    private String formula;
    private String dpy;
    private String state;
    private String srcFun;
    private String map;

    public String getCmp() {
        return cmp;
    }

    public void setCmp(String cmp) {
        this.cmp = cmp;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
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

    public String getDpy() {
        return dpy;
    }

    public void setDpy(String dpy) {
        this.dpy = dpy;
    }

    public void setState(String state) {
        this.state = state;
    }
    
    public String getState() {
        return this.state;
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
}

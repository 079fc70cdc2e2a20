/*
 * Plain mutable holder for eighteen string attributes of one layout field, each with a getter and
 * setter. It has no defaults, conversion or validation.
 */
package com.telbetix.kokos.sdk.model.data;

public class LayoutField {

    // Layout field attributes, named after their legacy short codes

    private String nam;
    /**
     * Every field starts null, so each getter returns null until its setter runs. Values are
     * stored exactly as given, with no trimming or parsing.
     */
    private String txt;
    private String ogg;
    private String cmp;
    private String ori;
    private String fun;
    private String par;
    private String ext;
    private String tfk;
    private String pfk;
    private String sfk;
    private String obb;
    private String cio;
    private String lun;
    private String dec;
    private String vte;
    private String luv;
    private String format;

    /**
     * The class does not override equals, hashCode or toString, so two instances with the same
     * values are still different objects in collections and comparisons.
     */
    public String getNam() {
        return nam;
    }

    public void setNam(String nam) {
        this.nam = nam;
    }

    public String getTxt() {
        return txt;
    }

    public void setTxt(String txt) {
        this.txt = txt;
    }

    public String getOgg() {
        return ogg;
    }

    public void setOgg(String ogg) {
        this.ogg = ogg;
    }

    public String getCmp() {
        return cmp;
    }

    public void setCmp(String cmp) {
        this.cmp = cmp;
    }

    public String getOri() {
        return ori;
    }

    public void setOri(String ori) {
        this.ori = ori;
    }

    public String getFun() {
        return fun;
    }

    public void setFun(String fun) {
        this.fun = fun;
    }

    public String getPar() {
        return par;
    }

    public void setPar(String par) {
        this.par = par;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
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

    public String getObb() {
        return obb;
    }

    public void setObb(String obb) {
        this.obb = obb;
    }

    public String getCio() {
        return cio;
    }

    public void setCio(String cio) {
        this.cio = cio;
    }

    public String getLun() {
        return lun;
    }

    public void setLun(String lun) {
        this.lun = lun;
    }

    public String getDec() {
        return dec;
    }

    public void setDec(String dec) {
        this.dec = dec;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getVte() {
        return vte;
    }

    public void setVte(String vte) {
        this.vte = vte;
    }

    public String getLuv() {
        return luv;
    }

    public void setLuv(String luv) {
        this.luv = luv;
    }

}

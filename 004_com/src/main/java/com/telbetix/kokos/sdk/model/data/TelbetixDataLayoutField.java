/*
 * Describes one field that a TelbetixDataLayoutSection lists in its content: the cell content and
 * data type T come from TelbetixDataCell, and the field adds an id, a title and optional grid
 * placement. Placement is given as spans and start/end indexes for columns and rows. The
 * deprecated string attributes are kept for Java callers but stay out of JSON, except ext. Under
 * NON_NULL, any unset title or grid value is omitted from the output.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.model.data.cell.TelbetixDataCellData;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixDataLayoutField<T extends TelbetixDataCellData> extends TelbetixDataCell<T> {

    /**
     * Identificativo del field
     */
    @JsonProperty(value = "id", required = true)
    private String id;

    /**
     * Optional; a null title is left out of the JSON by NON_NULL.
     */
    @JsonProperty("title")
    private String title;

    /**
     * Occupazione di colonne di uno spazio griglia
     */
    @JsonProperty("colSpan")
    private Number colSpan;

    /**
     * Indice di colonna in cui comincia l'elemento
     */
    @JsonProperty("colStart")
    private Number colStart;

    /**
     * Indice di colonna in cui finisce l'elemento
     */
    @JsonProperty("colEnd")
    private Number colEnd;

    /**
     * Occupazione di righe di uno spazio griglia
     */
    @JsonProperty("rowSpan")
    private Number rowSpan;

    /**
     * Indice di riga in cui comincia l'elemento
     */
    @JsonProperty("rowStart")
    private Number rowStart;

    /**
     * Indice di riga in cui finisce l'elemento
     */
    @JsonProperty("rowEnd")
    private Number rowEnd;

    @Deprecated
    @JsonIgnore
    private String ori;

    @Deprecated
    @JsonIgnore
    private String funLegacyAttr;

    @Deprecated
    @JsonIgnore
    private String par;

    @Deprecated
    private String ext;

    @Deprecated
    @JsonIgnore
    private String tfk;

    @Deprecated
    @JsonIgnore
    private String sfk;

    @Deprecated
    @JsonIgnore
    private String obb;

    @Deprecated
    @JsonIgnore
    private String cio;

    @Deprecated
    @JsonIgnore
    private String lun;

    @Deprecated
    @JsonIgnore
    private String dec;

    @Deprecated
    @JsonIgnore
    private String vte;

    @Deprecated
    @JsonIgnore
    private String luv;

    @Deprecated
    @JsonIgnore
    private String format;

    /**
     * The id is marked required for Jackson, but nothing in this class checks it, so it is null
     * until setId is called on a field built in Java.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Grid values are nullable Number objects, where null means not set. From JSON, Jackson's
     * default gives Integer or Long for whole numbers and Double for fractions, so readers should
     * call intValue() or a similar method rather than cast.
     */
    public Number getColSpan() {
        return colSpan;
    }

    public void setColSpan(Number colSpan) {
        this.colSpan = colSpan;
    }

    /**
     * Start, end and span are stored independently: no method derives one from the others or
     * checks that they agree, so colStart 1 with colEnd 3 and colSpan 5 is kept exactly as given.
     */
    public Number getColStart() {
        return colStart;
    }

    public void setColStart(Number colStart) {
        this.colStart = colStart;
    }

    public Number getColEnd() {
        return colEnd;
    }

    public void setColEnd(Number colEnd) {
        this.colEnd = colEnd;
    }

    public Number getRowSpan() {
        return rowSpan;
    }

    public void setRowSpan(Number rowSpan) {
        this.rowSpan = rowSpan;
    }

    public Number getRowStart() {
        return rowStart;
    }

    public void setRowStart(Number rowStart) {
        this.rowStart = rowStart;
    }

    public Number getRowEnd() {
        return rowEnd;
    }

    public void setRowEnd(Number rowEnd) {
        this.rowEnd = rowEnd;
    }

    @Deprecated
    public String getOri() {
        return ori;
    }

    @Deprecated
    public void setOri(String ori) {
        this.ori = ori;
    }

    @Deprecated
    public String getFunLegacyAttr() {
        return funLegacyAttr;
    }

    /**
     * The bean and property name comes from the method, funLegacyAttr, not from the parameter name
     * fun.
     */
    @Deprecated
    public void setFunLegacyAttr(String fun) {
        this.funLegacyAttr = fun;
    }

    @Deprecated
    public String getPar() {
        return par;
    }

    @Deprecated
    public void setPar(String par) {
        this.par = par;
    }

    @Deprecated
    public String getExt() {
        return ext;
    }

    @Deprecated
    public void setExt(String ext) {
        this.ext = ext;
    }

    @Deprecated
    public String getTfk() {
        return tfk;
    }

    @Deprecated
    public void setTfk(String tfk) {
        this.tfk = tfk;
    }

    @Deprecated
    public String getSfk() {
        return sfk;
    }

    @Deprecated
    public void setSfk(String sfk) {
        this.sfk = sfk;
    }

    @Deprecated
    public String getObb() {
        return obb;
    }

    @Deprecated
    public void setObb(String obb) {
        this.obb = obb;
    }

    @Deprecated
    public String getCio() {
        return cio;
    }

    @Deprecated
    public void setCio(String cio) {
        this.cio = cio;
    }

    @Deprecated
    public String getLun() {
        return lun;
    }

    @Deprecated
    public void setLun(String lun) {
        this.lun = lun;
    }

    @Deprecated
    public String getDec() {
        return dec;
    }

    @Deprecated
    public void setDec(String dec) {
        this.dec = dec;
    }

    @Deprecated
    public String getVte() {
        return vte;
    }

    @Deprecated
    public void setVte(String vte) {
        this.vte = vte;
    }

    @Deprecated
    public String getLuv() {
        return luv;
    }

    @Deprecated
    public void setLuv(String luv) {
        this.luv = luv;
    }

    @Deprecated
    public String getFormat() {
        return format;
    }

    @Deprecated
    public void setFormat(String format) {
        this.format = format;
    }
}

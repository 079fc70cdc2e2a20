/*
 * A mutable bag of string attributes for one node, with a getter and a setter per field, each null
 * until set. Values are stored as given, with no conversion or validation, so a converter decides
 * what each text means. The stato and state fields are separate, as are the FUN text and the icon,
 * and setting one field never touches another.
 */
package com.telbetix.kokos.sdk.util.legacy;

/**
 * The node attributes of a legacy tree node (Nome, Tipo, Parametro, Fld, Stato, Grp, Mode, BtnSet, ShowIcon, ShowText) and the FUN and icon it may carry, as LegacyTelbetixTreeNodeConverter reads them.
 */
public class LegacyTelbetixTreeNodeConverterArgs {

    private String nome;
    private String tipo;
    private String parametro;
    private String fld;
    private String stato;
    private String grp;
    private String mode;
    private String btnSet;
    private String showIcon;
    private String showText;
    /**
     * The FUN is kept as plain text; nothing here checks its syntax.
     */
    private String exec;
    private String icon;

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getParametro() {
        return parametro;
    }

    public void setParametro(String parametro) {
        this.parametro = parametro;
    }

    public String getFld() {
        return fld;
    }

    public void setFld(String fld) {
        this.fld = fld;
    }

    /**
     * Separate from state further down: setting stato leaves state unchanged, so a converter reads
     * whichever one it needs.
     */
    public String getStato() {
        return stato;
    }

    public void setStato(String stato) {
        this.stato = stato;
    }

    public String getGrp() {
        return grp;
    }

    public void setGrp(String grp) {
        this.grp = grp;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getBtnSet() {
        return btnSet;
    }

    public void setBtnSet(String btnSet) {
        this.btnSet = btnSet;
    }

    public String getShowIcon() {
        return showIcon;
    }

    public void setShowIcon(String showIcon) {
        this.showIcon = showIcon;
    }

    public String getShowText() {
        return showText;
    }

    public void setShowText(String showText) {
        this.showText = showText;
    }

    public String getExec() {
        return exec;
    }

    public void setExec(String exec) {
        this.exec = exec;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /** The node's state and leaf flag, as 008's converter reads them. */
    private String state;
    /**
     * A string rather than a boolean, so no text here is treated as meaning leaf; that choice
     * belongs to the reader.
     */
    private String leaf;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getLeaf() {
        return leaf;
    }

    /**
     * As with every setter here, null is accepted and stored, and the getter then returns null.
     */
    public void setLeaf(String leaf) {
        this.leaf = leaf;
    }
}

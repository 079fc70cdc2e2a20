package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Rappresenta un'entità
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixDataObj {

    /**
     * Tipo di entità
     */
    private String t;

    /**
     * Parametro dell'entità
     */
    private String p;

    /**
     * Codice dell'entità
     */
    private String k;

    /**
     * No-argument constructor used when Jackson builds the object from JSON.
     */
    public TelbetixDataObj() {
    }

    public TelbetixDataObj(String t, String p, String k) {
        this.t = t;
        this.p = p;
        this.k = k;
    }

    public String getT() {
        return t;
    }

    public void setT(String t) {
        this.t = t;
    }

    public String getP() {
        return p;
    }

    public void setP(String p) {
        this.p = p;
    }

    public String getK() {
        return k;
    }

    public void setK(String k) {
        this.k = k;
    }

    /**
     * Uses this entity's own k as the legacy code.
     */
    public TelbetixObject toLegacyObject(String text, String exec, String icon) {
        return toLegacyObject(this.k, text, exec, icon);
    }

    /**
     * Lets the caller override the code while keeping t and p. In this overload k is ignored.
     */
    public TelbetixObject toLegacyObject(String code, String text, String exec, String icon) {

        TelbetixObject obj = new TelbetixObject();

        obj.setType(this.t);
        obj.setParameter(this.p);
        obj.setCode(code);

        obj.setText(text);
        obj.setExec(exec);
        obj.setI(icon);

        return obj;
    }

    public TelbetixDataObj(String t, String p) {
        this(t, p, "");
    }

    /**
     * Splits an object class into type and parameter: the type is its first two characters, as in
     * the builders ("CNCLI01" gives T "CN", P "CLI01"); the code stays unset.
     */
    public static TelbetixDataObj fromTp(String tp) {
        TelbetixDataObj obj = new TelbetixDataObj();
        obj.setT(tp.length() > 1 ? tp.substring(0, 2) : tp);
        obj.setP(tp.length() > 2 ? tp.substring(2) : "");
        return obj;
    }
}

/*
 * Three-part string value (t, p, k) that Fun keeps in its six numbered object slots. Each part
 * starts as an empty string and can be set by the constructor, the setters or the chained builder
 * methods, and Jackson ignores unknown properties when reading one. getCanonicalForm joins the
 * parts into the semicolon form that Fun.toString prints inside a slot.
 */
package com.telbetix.kokos.sdk.fun;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FunObject {
    private String t = "";
    private String p = "";
    private String k = "";


    public FunObject() {
    }

    public FunObject(String t, String p, String k) {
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
     * Joins t, p and k with semicolons and turns a null part into an empty slot, so the result
     * always has exactly two separators: (OG, null, X) gives OG;;X and (A, B, null) gives A;B;.
     */
    public String getCanonicalForm() {
        StringBuilder sb = new StringBuilder();
        if( t != null ){
            sb.append(t).append(";");
        } else {
            sb.append(";");
        }
        if( p != null ) {
            sb.append(p).append(";");
        } else {
            sb.append(";");
        }
        if( k != null ) {
            sb.append(k);
        }
        return sb.toString();
    }

    /**
     * True only when all three parts are empty strings or null.
     */
    public boolean isEmpty() {
        return (t == null || t.isEmpty()) && (p == null || p.isEmpty()) && (k == null || k.isEmpty());
    }

    /**
     * Returns a fresh instance; type, parameter, code and tpk then mutate and return that same
     * object rather than a copy.
     */
    public static FunObject builder() {
        return new FunObject();
    }

    public FunObject type(String type) {
        this.t = type;
        return this;
    }

    public FunObject parameter(String parameter) {
        this.p = parameter;
        return this;
    }

    public FunObject code(String code) {
        this.k = code;
        return this;
    }

    public FunObject tpk(String type, String parameter, String code) {
        this.t = type;
        this.p = parameter;
        this.k = code;
        return this;
    }
}

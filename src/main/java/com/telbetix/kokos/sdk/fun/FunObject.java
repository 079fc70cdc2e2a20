/*
 * Three-part value with type t, parameter p and code k that fills one of Fun's six object slots.
 * It offers a canonical "t;p;k" text form and an emptiness test, which Fun.toString uses to decide
 * whether and how to print a slot. Jackson ignores unknown JSON properties when binding it, and
 * the chainable methods change the instance and return it.
 */
package com.telbetix.kokos.sdk.fun;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.telbetix.kokos.sdk.model.dto.FunObjectDTO;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FunObject {

    private  String t = "";
    private  String p = "";
    private  String k = "";

    public FunObject() {
    }

    public FunObject(String type, String parameter, String code) {
        this.t = type;
        this.p = parameter;
        this.k = code;
    }

    public FunObject(final FunObjectDTO dto) {
        this.t = dto.getT();
        this.p = dto.getP();
        this.k = dto.getK();
    }

    //set/get
    public String getT() {
        return this.t;
    }

    public void setT(final String t) {
        this.t = t;
    }

    public String getP() {
        return this.p;
    }

    public void setP(final String p) {
        this.p = p;
    }

    public String getK() {
        return this.k;
    }

    public void setK(final String k) {
        this.k = k;
    }


    //functions
    public String getCanonicalForm() {
        StringBuilder sb = new StringBuilder();
        if(this.t != null) {
            sb.append(this.t).append(";");
        } else {
            sb.append(";");
        }
        if(this.p != null) {
            sb.append(this.p).append(";");
        } else {
            sb.append(";");
        }
        if(this.k != null) {
            sb.append(this.k);
        }
        return sb.toString();
    }

    /**
     * A null part counts as empty here, as in the canonical form.
     */
    public boolean isEmpty() {
        // True only when all three parts are null or empty; a part made of whitespace still counts
        // as content, unlike Fun's trimmed check.
        return (this.t == null || this.t.isEmpty()) && (this.p == null || this.p.isEmpty()) && (this.k == null || this.k.isEmpty());
    }

    // builder
    public static FunObject builder() {
        FunObject builder = new FunObject();
        builder.setT("");
        builder.setP("");
        builder.setK("");
        return new FunObject();
    }

    /**
     * Chainable setters: type, parameter and code each set one part, and tpk sets all three in a
     * single call.
     */
    public FunObject type(String value) {
        this.t=value;
        return this;
    }

    public FunObject parameter(String value) {
        this.p=value;
        return this;
    }

    public FunObject code(String value) {
        this.k=value;
        return this;
    }

    public FunObject tpk(String type, String parameter, String code) {
        this.t=type;
        this.p=parameter;
        this.k=code;
        return this;
    }

}

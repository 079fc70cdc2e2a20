/*
 * Holds the t, p and k values of one function object for JSON transfer, with emptiness and
 * canonical-text helpers used when a function is printed.
 */
package com.telbetix.kokos.sdk.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.fun.FunObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FunObjectDTO {

    @JsonProperty("t")
    private String t;

    @JsonProperty("p")
    private String p;

    @JsonProperty("k")
    private String k;

    public FunObjectDTO() {
    }

    public FunObjectDTO(FunObject funObj) {
        this.t = funObj.getT();
        this.p = funObj.getP();
        this.k = funObj.getK();
    }

    public String getT() {
        return t;
    }

    public String getP() {
        return p;
    }

    public String getK() {
        return k;
    }

    public boolean isEmpty() {
        // Empty only when all three values are null or blank; a single non-blank value makes the
        // object non-empty.
        return (t == null || t.isBlank()) && (p == null || p.isBlank()) && (k == null || k.isBlank());
    }

    public String getCanonicalForm() {
        StringBuilder sb = new StringBuilder();
        // A null value prints as nothing but keeps its semicolon, so t CN, a null p and k X give
        // CN;;X.
        if (this.t != null) sb.append(this.t).append(";"); else sb.append(";");
        if (this.p != null) sb.append(this.p).append(";"); else sb.append(";");
        if (this.k != null) sb.append(this.k);
        return sb.toString();
    }

}

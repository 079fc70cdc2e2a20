/*
 * Represents a function call for JSON transfer and for printing: a component, a service and a
 * function name, up to six typed objects and a set of string parameters. The copy constructor
 * reads every value from a Fun and wraps each object in a FunObjectDTO. There are no setters, so
 * reading from JSON fills the annotated fields directly. toString builds a compact text form from
 * these values and relies on FunObjectDTO.isEmpty and getCanonicalForm for the objects.
 */
package com.telbetix.kokos.sdk.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.fun.Fun;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FunDTO {

    @JsonProperty("component")
    private String component;

    @JsonProperty("service")
    private String service;

    @JsonProperty("function")
    private String function;

    @JsonProperty("obj1")
    private FunObjectDTO obj1;

    @JsonProperty("obj2")
    private FunObjectDTO obj2;

    @JsonProperty("obj3")
    private FunObjectDTO obj3;

    @JsonProperty("obj4")
    private FunObjectDTO obj4;

    @JsonProperty("obj5")
    private FunObjectDTO obj5;

    @JsonProperty("obj6")
    private FunObjectDTO obj6;

    /**
     * The parameter fields map to upper-case JSON keys such as P and INPUT, and toString prints
     * them under those same labels.
     */
    @JsonProperty("P")
    private String p;

    @JsonProperty("INPUT")
    private String input;

    @JsonProperty("SG")
    private String sg;

    @JsonProperty("SS")
    private String ss;

    @JsonProperty("G")
    private String g;

    @JsonProperty("CRO")
    private String cro;

    @JsonProperty("NOTIFY")
    private String notify;

    public FunDTO() {
    }

    public FunDTO(Fun fun) {
        this.component = fun.getComponent();
        this.service = fun.getService();
        this.function = fun.getFunction();
        // Each object slot gets a FunObjectDTO even when the Fun's object holds no values;
        // toString later skips empty ones through isEmpty.
        this.obj1 = new FunObjectDTO(fun.getObj1());
        this.obj2 = new FunObjectDTO(fun.getObj2());
        this.obj3 = new FunObjectDTO(fun.getObj3());
        this.obj4 = new FunObjectDTO(fun.getObj4());
        this.obj5 = new FunObjectDTO(fun.getObj5());
        this.obj6 = new FunObjectDTO(fun.getObj6());
        this.p = fun.getP();
        this.input = fun.getINPUT();
        this.sg = fun.getSG();
        this.ss = fun.getSS();
        this.g = fun.getG();
        this.cro = fun.getCRO();
        this.notify = fun.getNOTIFY();
    }

    public String getComponent() {
        return component;
    }

    public String getService() {
        return service;
    }

    public String getFunction() {
        return function;
    }

    public FunObjectDTO getObj1() {
        return obj1;
    }

    public FunObjectDTO getObj2() {
        return obj2;
    }

    public FunObjectDTO getObj3() {
        return obj3;
    }

    public FunObjectDTO getObj4() {
        return obj4;
    }

    public FunObjectDTO getObj5() {
        return obj5;
    }

    public FunObjectDTO getObj6() {
        return obj6;
    }

    public String getP() {
        return p;
    }

    public String getINPUT() {
        return input;
    }

    public String getSG() {
        return sg;
    }

    public String getSS() {
        return ss;
    }

    public String getG() {
        return g;
    }

    public String getCRO() {
        return cro;
    }

    public String getNOTIFY() {
        return notify;
    }

    /**
     * Builds the header F(component;service;function) and keeps both semicolons even when a part
     * is null. It then appends each non-empty object as index(canonical form) and each non-blank
     * parameter as LABEL(value), each preceded by a space. For example, component C, service S, a
     * null function, obj1 with t CN, p COL and k X, and P a give F(C;S;) 1(CN;COL;X) P(a).
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("F(");
        // The three header parts are tested only for null, so a blank component is still printed
        // between the separators.
        if (this.getComponent() != null) {
            sb.append(this.getComponent()).append(";");
        } else {
            sb.append(";");
        }
        if (this.getService() != null) {
            sb.append(this.getService()).append(";");
        } else {
            sb.append(";");
        }
        if (this.getFunction() != null) {
            sb.append(this.getFunction()).append(")");
        } else {
            sb.append(")");
        }
        // Objects are checked for null first and then for emptiness, so a slot whose t, p and k
        // are all blank prints nothing.
        if (this.getObj1() != null && !this.getObj1().isEmpty()) {
            sb.append(" ").append("1").append("(").append(this.getObj1().getCanonicalForm()).append(")");
        }
        if (this.getObj2() != null && !this.getObj2().isEmpty()) {
            sb.append(" ").append("2").append("(").append(this.getObj2().getCanonicalForm()).append(")");
        }
        if (this.getObj3() != null && !this.getObj3().isEmpty()) {
            sb.append(" ").append("3").append("(").append(this.getObj3().getCanonicalForm()).append(")");
        }
        if (this.getObj4() != null && !this.getObj4().isEmpty()) {
            sb.append(" ").append("4").append("(").append(this.getObj4().getCanonicalForm()).append(")");
        }
        if (this.getObj5() != null && !this.getObj5().isEmpty()) {
            sb.append(" ").append("5").append("(").append(this.getObj5().getCanonicalForm()).append(")");
        }
        if (this.getObj6() != null && !this.getObj6().isEmpty()) {
            sb.append(" ").append("6").append("(").append(this.getObj6().getCanonicalForm()).append(")");
        }
        // String parameters use isBlank, so whitespace-only values are dropped just like null
        // ones.
        if (this.getP() != null && !this.getP().isBlank()) {
            sb.append(" ").append("P").append("(").append(this.getP()).append(")");
        }
        if (this.getINPUT() != null && !this.getINPUT().isBlank()) {
            sb.append(" ").append("INPUT").append("(").append(this.getINPUT()).append(")");
        }
        if (this.getSG() != null && !this.getSG().isBlank()) {
            sb.append(" ").append("SG").append("(").append(this.getSG()).append(")");
        }
        if (this.getSS() != null && !this.getSS().isBlank()) {
            sb.append(" ").append("SS").append("(").append(this.getSS()).append(")");
        }
        if (this.getG() != null && !this.getG().isBlank()) {
            sb.append(" ").append("G").append("(").append(this.getG()).append(")");
        }
        if (this.getCRO() != null && !this.getCRO().isBlank()) {
            sb.append(" ").append("CRO").append("(").append(this.getCRO()).append(")");
        }
        if (this.getNOTIFY() != null && !this.getNOTIFY().isBlank()) {
            sb.append(" ").append("NOTIFY").append("(").append(this.getNOTIFY()).append(")");
        }
        // The order of the output is fixed by the order of these checks, not by which values
        // happen to be set.
        return sb.toString();
    }
}

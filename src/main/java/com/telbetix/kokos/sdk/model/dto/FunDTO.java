/*
 * Describes a full call: service and function names and up to six numbered objects, on top of the
 * string parts inherited from FunBodyDTO, all read from one flat JSON object. toString turns it
 * into a single line: a fixed F(component;service;function) head, then the numbered object parts,
 * then the named string parts, each written only when it has content.
 */
package com.telbetix.kokos.sdk.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FunDTO extends FunBodyDTO {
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

    public void setService(String service) {
        this.service = service;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public void setObj1(FunObjectDTO obj1) {
        this.obj1 = obj1;
    }

    public void setObj2(FunObjectDTO obj2) {
        this.obj2 = obj2;
    }

    public void setObj3(FunObjectDTO obj3) {
        this.obj3 = obj3;
    }

    public void setObj4(FunObjectDTO obj4) {
        this.obj4 = obj4;
    }

    public void setObj5(FunObjectDTO obj5) {
        this.obj5 = obj5;
    }

    public void setObj6(FunObjectDTO obj6) {
        this.obj6 = obj6;
    }

    @Override
    public String toString() {
        // Example: component C, service null, function f, an empty obj1 and P set to x give
        // F(C;;f) P(x), because the null service leaves an empty slot and the empty obj1 is
        // skipped.
        StringBuilder sb = new StringBuilder("F(");

        // A null head part still writes its separator, so the head always has two semicolons, and
        // all three null give F(;;).
        if (this.getComponent() != null)
            sb.append(this.getComponent()).append(";");
        else
            sb.append(";");

        if (this.getService() != null)
            sb.append(this.getService()).append(";");
        else
            sb.append(";");

        // The function slot closes the head with a parenthesis instead of a semicolon.
        if (this.getFunction() != null)
            sb.append(this.getFunction()).append(")");
        else
            sb.append(")");

        // An object part is written only when it is non-null and its isEmpty returns false, as a
        // space, its index from 1 to 6 and its canonical form in parentheses.
        if (this.getObj1() != null && !this.getObj1().isEmpty())
            sb.append(" ").append("1").append("(").append(this.getObj1().getCanonicalForm()).append(")");
        if (this.getObj2() != null && !this.getObj2().isEmpty())
            sb.append(" ").append("2").append("(").append(this.getObj2().getCanonicalForm()).append(")");
        if (this.getObj3() != null && !this.getObj3().isEmpty())
            sb.append(" ").append("3").append("(").append(this.getObj3().getCanonicalForm()).append(")");
        if (this.getObj4() != null && !this.getObj4().isEmpty())
            sb.append(" ").append("4").append("(").append(this.getObj4().getCanonicalForm()).append(")");
        if (this.getObj5() != null && !this.getObj5().isEmpty())
            sb.append(" ").append("5").append("(").append(this.getObj5().getCanonicalForm()).append(")");
        if (this.getObj6() != null && !this.getObj6().isEmpty())
            sb.append(" ").append("6").append("(").append(this.getObj6().getCanonicalForm()).append(")");

        // String parts are tested with isBlank, so empty and whitespace-only values are skipped
        // too; kept values are appended as they are, without trimming.
        if (this.getP() != null && !this.getP().isBlank())
            sb.append(" ").append("P").append("(").append(this.getP()).append(")");
        if (this.getINPUT() != null && !this.getINPUT().isBlank())
            sb.append(" ").append("INPUT").append("(").append(this.getINPUT()).append(")");

        // Parts always come out in this fixed order, not in JSON order, so two objects with equal
        // fields print the same text.
        if (this.getSG() != null && !this.getSG().isBlank())
            sb.append(" ").append("SG").append("(").append(this.getSG()).append(")");
        if (this.getSS() != null && !this.getSS().isBlank())
            sb.append(" ").append("SS").append("(").append(this.getSS()).append(")");
        if (this.getG() != null && !this.getG().isBlank())
            sb.append(" ").append("G").append("(").append(this.getG()).append(")");
        if (this.getCRO() != null && !this.getCRO().isBlank())
            sb.append(" ").append("CRO").append("(").append(this.getCRO()).append(")");
        if (this.getNOTIFY() != null && !this.getNOTIFY().isBlank())
            sb.append(" ").append("NOTIFY").append("(").append(this.getNOTIFY()).append(")");

        return sb.toString();
    }
}

/*
 * Holds a single function call: component, service and function names, six FunObject slots, and
 * string options P, INPUT, SG, SS, G and NOTIFY. An instance is filled from a FunDTO, through
 * setters, or through with* calls chained after builder(), each of which changes the same instance
 * and returns it. toString turns the call into a compact text form that shows only the parts that
 * hold content.
 */
package com.telbetix.kokos.sdk.fun;

import com.telbetix.kokos.sdk.model.dto.FunDTO;

public class Fun {

    /**
     * Defaults are "" so a Fun from the no-arg constructor holds no nulls; the DTO constructor and
     * setters can still store null, which toString tolerates.
     */
    private String          component 	= "";
    private String          service		= "";
    private String          function		= "";

    /**
     * Each slot starts as an empty FunObject, so toString skips it until something fills it.
     */
    private FunObject       obj1		= new FunObject();
    private FunObject       obj2		= new FunObject();
    private FunObject       obj3		= new FunObject();
    private FunObject       obj4		= new FunObject();
    private FunObject       obj5		= new FunObject();
    private FunObject       obj6		= new FunObject();

    private String  		P			= "";
    private String  		INPUT		= "";
    private String  		SG 			= "";
    private String  		SS 			= "";
    private String  		G 			= "";
    private String			NOTIFY 	    = "";

    public Fun() {
    }

    /**
     * Values are copied from the DTO as they are; every dto.getObjN() must be non-null, because
     * the FunObject constructor reads its three fields.
     */
    public Fun(FunDTO dto) {
        this.component = dto.getComponent();
        this.service = dto.getService();
        this.function = dto.getFunction();
        this.obj1 = new FunObject(dto.getObj1());
        this.obj2 = new FunObject(dto.getObj2());
        this.obj3 = new FunObject(dto.getObj3());
        this.obj4 = new FunObject(dto.getObj4());
        this.obj5 = new FunObject(dto.getObj5());
        this.obj6 = new FunObject(dto.getObj6());
        this.P = dto.getP();
        this.INPUT = dto.getINPUT();
        this.SG = dto.getSG();
        this.SS = dto.getSS();
        this.G = dto.getG();
        this.NOTIFY = dto.getNOTIFY();
    }


    public String getComponent() {
        return component;
    }

    public void setComponent(final String component) {
        this.component = component;
    }

    public String getService() {
        return service;
    }

    public void setService(final String service) {
        this.service = service;
    }


    public String getFunction() {
        return function;
    }

    public void setFunction(final String function) {
        this.function = function;
    }


    public FunObject getObj1() {
        return obj1;
    }

    public void setObj1(final FunObject obj1) {
        this.obj1 = obj1;
    }

    public FunObject getObj2() {
        return obj2;
    }

    public void setObj2(final FunObject obj2) {
        this.obj2 = obj2;
    }

    public FunObject getObj3() {
        return obj3;
    }

    public void setObj3(final FunObject obj3) {
        this.obj3 = obj3;
    }


    public FunObject getObj4() {
        return obj4;
    }

    public void setObj4(final FunObject obj4) {
        this.obj4 = obj4;
    }


    public FunObject getObj5() {
        return obj5;
    }

    public void setObj5(final FunObject obj5) {
        this.obj5 = obj5;
    }


    public FunObject getObj6() {
        return obj6;
    }

    public void setObj6(final FunObject obj6) {
        this.obj6 = obj6;
    }

    public String getP() {
        return P;
    }

    public void setP(final String p) {
        this.P = p;
    }

    public String getINPUT() {
        return INPUT;
    }

    public void setINPUT(String INPUT) {
        this.INPUT = INPUT;
    }

    public String getSG() {
        return SG;
    }

    public void setSG(String SG) {
        this.SG = SG;
    }

    public String getSS() { return SS; }

    public void setSS(String SS) { this.SS = SS; }

    public String getG() {
        return G;
    }

    public void setG(String G) {
        this.G = G;
    }

    public String getNOTIFY() {
        return NOTIFY;
    }

    public void setNOTIFY(String NOTIFY) {
        this.NOTIFY = NOTIFY;
    }


    /**
     * Returns true only for a non-null string with at least one non-whitespace character, so "  "
     * counts as empty.
     */
    private static boolean isNotEmptyOrNull(String value) {
        return value != null && value.trim().length()!=0;
    }

    /**
     * Builds "F(component;service;function)" with null names left blank, then adds " n(canonical)"
     * for each non-null, non-empty slot n from 1 to 6, then P, INPUT, G, NOTIFY and SG, each
     * untrimmed. Example: component "A", service "B", function "C", obj1 with t "X", p "Y", k "Z",
     * and P "7" gives "F(A;B;C) 1(X;Y;Z) P(7)"; a null component gives "F(;B;C)".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("F");
        sb.append("(");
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
        // The null check comes first because setters and with* calls can store null slots.
        if(this.getObj1() != null && !this.getObj1().isEmpty()) {
            sb.append(" ").append("1").append("(").append(this.getObj1().getCanonicalForm() ).append(")");
        }
        if(this.getObj2() != null && !this.getObj2().isEmpty()) {
            sb.append(" ").append("2").append("(").append(this.getObj2().getCanonicalForm() ).append(")");
        }
        if(this.getObj3() != null && !this.getObj3().isEmpty()) {
            sb.append(" ").append("3").append("(").append(this.getObj3().getCanonicalForm() ).append(")");
        }
        if(this.getObj4() != null && !this.getObj4().isEmpty()) {
            sb.append(" ").append("4").append("(").append(this.getObj4().getCanonicalForm() ).append(")");
        }
        if(this.getObj5() != null && !this.getObj5().isEmpty()) {
            sb.append(" ").append("5").append("(").append(this.getObj5().getCanonicalForm() ).append(")");
        }
        if(this.getObj6() != null && !this.getObj6().isEmpty()) {
            sb.append(" ").append("6").append("(").append(this.getObj6().getCanonicalForm() ).append(")");
        }
        if(isNotEmptyOrNull(getP()) ) {
            sb.append(" ").append("P").append("(").append(this.getP() ).append(")");
        }
        if(isNotEmptyOrNull(getINPUT()) ) {
            sb.append(" ").append("INPUT").append("(").append(this.getINPUT() ).append(")");
        }
        if(isNotEmptyOrNull(getG()) ) {
            sb.append(" ").append("G").append("(").append(this.getG() ).append(")");
        }
        if(isNotEmptyOrNull(getNOTIFY()) ) {
            sb.append(" ").append("NOTIFY").append("(").append(this.getNOTIFY() ).append(")");
        }
        if(isNotEmptyOrNull(getSG()) ) {
            sb.append(" ").append("SG").append("(").append(this.getSG() ).append(")");
        }
        return sb.toString();
    }

    //builder

    public static Fun builder() {
        return new Fun();

    }

    /**
     * Each with* method assigns one field and returns this, so a chain changes a single instance
     * and does no copying.
     */
    public Fun withComponent(final String component) {
        this.component = component;
        return this;
    }

    public Fun withService(final String service) {
        this.service = service;
        return this;
    }

    public Fun withFunction(final String function) {
        this.function = function;
        return this;
    }

    public Fun withObj1(final FunObject obj1) {
        this.obj1 = obj1;
        return this;
    }

    public Fun withObj2(final FunObject obj2) {
        this.obj2 = obj2;
        return this;
    }

    public Fun withObj3(final FunObject obj3) {
        this.obj3 = obj3;
        return this;
    }

    public Fun withObj4(final FunObject obj4) {
        this.obj4 = obj4;
        return this;
    }

    public Fun withObj5(final FunObject obj5) {
        this.obj5 = obj5;
        return this;
    }

    public Fun withObj6(final FunObject obj6) {
        this.obj6 = obj6;
        return this;
    }


    public Fun withINPUT(final String INPUT) {
        this.INPUT = INPUT;
        return this;
    }

    public Fun withP(final String P) {
        this.P = P;
        return this;
    }

    public Fun withSG(final String SG) {
        this.SG = SG;
        return this;
    }

    public Fun withG(final String G) {
        this.G = G;
        return this;
    }

    public Fun withNOTIFY(final String NOTIFY) {
        this.NOTIFY = NOTIFY;
        return this;
    }
}

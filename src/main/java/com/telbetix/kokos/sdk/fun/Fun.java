/*
 * Mutable model of a function call, made of a component, service and function name, six FunObject
 * slots and seven text sections (P, INPUT, SG, SS, G, CRO, NOTIFY). fromString fills one from the
 * result of LegacyFunParser, and toString writes it back as F(component;service;function) followed
 * by each non-empty section. builder plus the with-methods build one by chaining. Every field
 * starts as an empty string or an empty FunObject, so toString leaves out any part that was never
 * set.
 */
package com.telbetix.kokos.sdk.fun;

public class Fun {
    /**
     * With empty-string defaults instead of null, toString omits a text section until it is set,
     * and fromString relies on these defaults for any part the parser returns as null.
     */
    private String component = "";
    private String service = "";
    private String function = "";
    /**
     * Each Fun starts with six separate FunObject instances, so changing one slot's object does
     * not affect another unless a setter installs the same instance twice.
     */
    private FunObject obj1 = new FunObject();
    private FunObject obj2 = new FunObject();
    private FunObject obj3 = new FunObject();
    private FunObject obj4 = new FunObject();
    private FunObject obj5 = new FunObject();
    private FunObject obj6 = new FunObject();
    private String p = "";
    private String input = "";
    private String sg = "";
    private String ss = "";
    private String g = "";
    private String cro = "";
    private String notify = "";

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public FunObject getObj1() {
        return obj1;
    }

    /**
     * Stores the given object itself, so later changes to it appear in toString.
     */
    public void setObj1(FunObject obj1) {
        this.obj1 = obj1;
    }

    public FunObject getObj2() {
        return obj2;
    }

    public void setObj2(FunObject obj2) {
        this.obj2 = obj2;
    }

    public FunObject getObj3() {
        return obj3;
    }

    public void setObj3(FunObject obj3) {
        this.obj3 = obj3;
    }

    public FunObject getObj4() {
        return obj4;
    }

    public void setObj4(FunObject obj4) {
        this.obj4 = obj4;
    }

    public FunObject getObj5() {
        return obj5;
    }

    public void setObj5(FunObject obj5) {
        this.obj5 = obj5;
    }

    public FunObject getObj6() {
        return obj6;
    }

    public void setObj6(FunObject obj6) {
        this.obj6 = obj6;
    }

    public String getP() {
        return p;
    }

    public void setP(String p) {
        this.p = p;
    }

    public String getINPUT() {
        return input;
    }

    public void setINPUT(String input) {
        this.input = input;
    }

    public String getSG() {
        return sg;
    }

    public void setSG(String sg) {
        this.sg = sg;
    }

    public String getSS() {
        return ss;
    }

    public void setSS(String ss) {
        this.ss = ss;
    }

    public String getG() {
        return g;
    }

    public void setG(String g) {
        this.g = g;
    }

    public String getCRO() {
        return cro;
    }

    public void setCRO(String cro) {
        this.cro = cro;
    }

    public String getNOTIFY() {
        return notify;
    }

    public void setNOTIFY(String notify) {
        this.notify = notify;
    }
    /**
     * Copies field by field from the parsed result: programma, funzione and metodo become
     * component, service and function, and objects at indexes 0 to 5 fill obj1 to obj6. A null
     * source value keeps the default, so a missing object stays an empty FunObject.
     */
    public static Fun fromString(String funString) {
        LegacyFun fun = new LegacyFunParser().parse(funString);
        // Checked before any copying, so a ping yields a Fun whose only set part is service PING,
        // printed by toString as F(;PING;), even if the parser found other parts.
        if( fun.isPing() ){
            return new Fun().withService("PING");
        }
        Fun newFun = new Fun();
        newFun.setComponent(fun.getProgramma());
        newFun.setService(fun.getFunzione());
        newFun.setFunction(fun.getMetodo());
        // Each present slot gets a new FunObject whose type, parameter and code are copied
        // untrimmed.
        if( fun.getTelbetixObjs(0) != null ) {
            FunObject obj1 = new FunObject();
            obj1.setT(fun.getTelbetixObjs(0).getType());
            obj1.setP(fun.getTelbetixObjs(0).getParameter());
            obj1.setK(fun.getTelbetixObjs(0).getCode());
            newFun.setObj1(obj1);
        }
        if( fun.getTelbetixObjs(1) != null ) {
            FunObject obj2 = new FunObject();
            obj2.setT(fun.getTelbetixObjs(1).getType());
            obj2.setP(fun.getTelbetixObjs(1).getParameter());
            obj2.setK(fun.getTelbetixObjs(1).getCode());
            newFun.setObj2(obj2);
        }
        if( fun.getTelbetixObjs(2) != null ) {
            FunObject obj3 = new FunObject();
            obj3.setT(fun.getTelbetixObjs(2).getType());
            obj3.setP(fun.getTelbetixObjs(2).getParameter());
            obj3.setK(fun.getTelbetixObjs(2).getCode());
            newFun.setObj3(obj3);
        }
        if( fun.getTelbetixObjs(3) != null ) {
            FunObject obj4 = new FunObject();
            obj4.setT(fun.getTelbetixObjs(3).getType());
            obj4.setP(fun.getTelbetixObjs(3).getParameter());
            obj4.setK(fun.getTelbetixObjs(3).getCode());
            newFun.setObj4(obj4);
        }
        if( fun.getTelbetixObjs(4) != null ) {
            FunObject obj5 = new FunObject();
            obj5.setT(fun.getTelbetixObjs(4).getType());
            obj5.setP(fun.getTelbetixObjs(4).getParameter());
            obj5.setK(fun.getTelbetixObjs(4).getCode());
            newFun.setObj5(obj5);
        }
        if( fun.getTelbetixObjs(5) != null ) {
            FunObject obj6 = new FunObject();
            obj6.setT(fun.getTelbetixObjs(5).getType());
            obj6.setP(fun.getTelbetixObjs(5).getParameter());
            obj6.setK(fun.getTelbetixObjs(5).getCode());
            newFun.setObj6(obj6);
        }
        // P, INPUT and NOTIFY are trimmed, while SG, SS, G and CRO are copied unchanged, so
        // surrounding spaces survive only in those four.
        if( fun.getParametro() != null ) {
            newFun.setP(fun.getParametro().trim());
        }
        if( fun.getInput() != null ) {
            newFun.setINPUT(fun.getInput().trim());
        }
        if( fun.getSetupGrafico() != null ) {
            newFun.setSG(fun.getSetupGrafico());
        }
        if( fun.getSetupSetup() != null ) {
            newFun.setSS(fun.getSetupSetup());
        }
        if( fun.getGraphicMode() != null ) {
            newFun.setG(fun.getGraphicMode());
        }
        if( fun.getCro() != null ) {
            newFun.setCRO(fun.getCro());
        }
        if( fun.getNotify() != null ) {
            newFun.setNOTIFY(fun.getNotify().trim());
        }
        return newFun;
    }

    /**
     * The header is always written, and a null part leaves its slot empty; sections follow in the
     * fixed order 1 to 6, P, INPUT, SG, SS, G, CRO, NOTIFY. For component A, service B, function
     * C, obj1 (OG, empty, X) and p Z the result is F(A;B;C) 1(OG;;X) P(Z).
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("F(");
        if( getComponent() != null ){
            sb.append(getComponent()).append(";");
        } else {
            sb.append(";");
        }
        if( getService() != null ) {
            sb.append(getService()).append(";");
        } else {
            sb.append(";");
        }
        if( getFunction() != null ) {
            sb.append(getFunction()).append(")");
        } else {
            sb.append(")");
        }
        // An object slot is skipped only when it is null or all three of its parts are null or
        // empty; a part holding only spaces still prints.
        if( getObj1() != null && !getObj1().isEmpty() ) {
            sb.append(" ").append("1").append("(").append(getObj1().getCanonicalForm()).append(")");
        }
        if( getObj2() != null && !getObj2().isEmpty() ) {
            sb.append(" ").append("2").append("(").append(getObj2().getCanonicalForm()).append(")");
        }
        if( getObj3() != null && !getObj3().isEmpty() ) {
            sb.append(" ").append("3").append("(").append(getObj3().getCanonicalForm()).append(")");
        }
        if( getObj4() != null && !getObj4().isEmpty() ) {
            sb.append(" ").append("4").append("(").append(getObj4().getCanonicalForm()).append(")");
        }
        if( getObj5() != null && !getObj5().isEmpty() ) {
            sb.append(" ").append("5").append("(").append(getObj5().getCanonicalForm()).append(")");
        }
        if( getObj6() != null && !getObj6().isEmpty() ) {
            sb.append(" ").append("6").append("(").append(getObj6().getCanonicalForm()).append(")");
        }
        // Text sections are tested with isBlank, so a value of only whitespace is omitted, unlike
        // the object slots above.
        if( getP() != null && !getP().isBlank() ) {
            sb.append(" ").append("P").append("(").append(getP()).append(")");
        }
        if( getINPUT() != null && !getINPUT().isBlank() ) {
            sb.append(" ").append("INPUT").append("(").append(getINPUT()).append(")");
        }
        if( getSG() != null && !getSG().isBlank() ) {
            sb.append(" ").append("SG").append("(").append(getSG()).append(")");
        }
        if( getSS() != null && !getSS().isBlank() ) {
            sb.append(" ").append("SS").append("(").append(getSS()).append(")");
        }
        if( getG() != null && !getG().isBlank() ) {
            sb.append(" ").append("G").append("(").append(getG()).append(")");
        }
        if( getCRO() != null && !getCRO().isBlank() ) {
            sb.append(" ").append("CRO").append("(").append(getCRO()).append(")");
        }
        if( getNOTIFY() != null && !getNOTIFY().isBlank() ) {
            sb.append(" ").append("NOTIFY").append("(").append(getNOTIFY()).append(")");
        }
        return sb.toString();
    }

    /**
     * Returns a new empty Fun; each with-method sets one field on that instance and returns it, so
     * Fun.builder().withComponent(A).withService(B) prints F(A;B;).
     */
    public static Fun builder() {
        return new Fun();
    }

    public Fun withComponent(String component) {
        this.component = component;
        return this;
    }

    public Fun withService(String service) {
        this.service = service;
        return this;
    }

    public Fun withFunction(String function) {
        this.function = function;
        return this;
    }

    /**
     * Accepts null; toString then skips the slot, but getObj1 returns null instead of an empty
     * FunObject.
     */
    public Fun withObj1(FunObject obj1) {
        this.obj1 = obj1;
        return this;
    }

    public Fun withObj2(FunObject obj2) {
        this.obj2 = obj2;
        return this;
    }

    public Fun withObj3(FunObject obj3) {
        this.obj3 = obj3;
        return this;
    }

    public Fun withObj4(FunObject obj4) {
        this.obj4 = obj4;
        return this;
    }

    public Fun withObj5(FunObject obj5) {
        this.obj5 = obj5;
        return this;
    }

    public Fun withObj6(FunObject obj6) {
        this.obj6 = obj6;
        return this;
    }

    /**
     * The order of with-calls does not change the output, because toString writes the sections in
     * its own fixed order.
     */
    public Fun withINPUT(String input) {
        this.input = input;
        return this;
    }

    public Fun withP(String p) {
        this.p = p;
        return this;
    }

    public Fun withSG(String sg) {
        this.sg = sg;
        return this;
    }

    public Fun withSs(String ss) {
        this.ss = ss;
        return this;
    }

    public Fun withG(String g) {
        this.g = g;
        return this;
    }

    public Fun withCRO(String cro) {
        this.cro = cro;
        return this;
    }

    public Fun withNOTIFY(String notify) {
        this.notify = notify;
        return this;
    }
}

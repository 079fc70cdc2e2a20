/*
 * Turns a legacy fun string into a Fun object. fromString parses the text with LegacyFunParser and
 * passes the resulting LegacyFun to convertFun, which builds the new model. A ping becomes a Fun
 * whose only field is the service PING. Any other input copies programma, funzione and metodo into
 * component, service and function. Indexed objects 0 to 5 become obj1 to obj6, and the optional
 * text fields are copied after them.
 */
package com.telbetix.kokos.sdk.fun;

public class FunUtil {

    /**
     * Parsing and conversion are chained, so the result holds only what convertFun copies from the
     * parsed LegacyFun.
     */
    public static Fun fromString(String fun) {
        return convertFun(new LegacyFunParser().parse(fun));
    }

    public static Fun convertFun(LegacyFun fun) {
        // A ping returns at once, so no component, function, objects or extra fields are copied.
        if (fun.isPing()) {
            return new Fun()
                    .withService("PING");
        }
        Fun newFun = new Fun();
        newFun.setComponent(fun.getProgramma());
        newFun.setService(fun.getFunzione());
        newFun.setFunction(fun.getMetodo());
        // Each slot from 0 to 5 is checked on its own. A null slot 2 leaves obj3 unset while obj4
        // can still be filled. T, P and K receive the slot's type, parameter and code.
        if (fun.getTelbetixObjs(0) != null) {
            FunObject obj1 = new FunObject();
            obj1.setT(fun.getTelbetixObjs(0).getType());
            obj1.setP(fun.getTelbetixObjs(0).getParameter());
            obj1.setK(fun.getTelbetixObjs(0).getCode());
            newFun.setObj1(obj1);
        }
        if (fun.getTelbetixObjs(1) != null) {
            FunObject obj2 = new FunObject();
            obj2.setT(fun.getTelbetixObjs(1).getType());
            obj2.setP(fun.getTelbetixObjs(1).getParameter());
            obj2.setK(fun.getTelbetixObjs(1).getCode());
            newFun.setObj2(obj2);
        }
        if (fun.getTelbetixObjs(2) != null) {
            FunObject obj3 = new FunObject();
            obj3.setT(fun.getTelbetixObjs(2).getType());
            obj3.setP(fun.getTelbetixObjs(2).getParameter());
            obj3.setK(fun.getTelbetixObjs(2).getCode());
            newFun.setObj3(obj3);
        }
        if (fun.getTelbetixObjs(3) != null) {
            FunObject obj4 = new FunObject();
            obj4.setT(fun.getTelbetixObjs(3).getType());
            obj4.setP(fun.getTelbetixObjs(3).getParameter());
            obj4.setK(fun.getTelbetixObjs(3).getCode());
            newFun.setObj4(obj4);
        }
        if (fun.getTelbetixObjs(4) != null) {
            FunObject obj5 = new FunObject();
            obj5.setT(fun.getTelbetixObjs(4).getType());
            obj5.setP(fun.getTelbetixObjs(4).getParameter());
            obj5.setK(fun.getTelbetixObjs(4).getCode());
            newFun.setObj5(obj5);
        }
        if (fun.getTelbetixObjs(5) != null) {
            FunObject obj6 = new FunObject();
            obj6.setT(fun.getTelbetixObjs(5).getType());
            obj6.setP(fun.getTelbetixObjs(5).getParameter());
            obj6.setK(fun.getTelbetixObjs(5).getCode());
            newFun.setObj6(obj6);
        }
        // INPUT, P and NOTIFY are trimmed, while G and SG are copied unchanged. A null source
        // value leaves the matching target field at its default.
        if (fun.getInput() != null) {
            newFun.setINPUT(fun.getInput().trim());
        }
        if (fun.getParametro() != null) {
            newFun.setP(fun.getParametro().trim());
        }
        if (fun.getGraphicMode() != null) {
            newFun.setG(fun.getGraphicMode());
        }
        if (fun.getNotify() != null) {
            newFun.setNOTIFY(fun.getNotify().trim());
        }
        if (fun.getSetupGrafico() != null) {
            newFun.setSG(fun.getSetupGrafico());
        }
        return newFun;
    }
}

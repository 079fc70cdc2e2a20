/*
 * Turns a legacy function string into a Fun. LegacyFunParser parses the text, and convertFun maps
 * the parsed LegacyFun onto a new Fun. Component, service and function come from getProgramma,
 * getFunzione and getMetodo, legacy objects 0 to 5 fill obj1 to obj6, and the remaining options
 * are copied when present.
 */
package com.telbetix.kokos.sdk.fun;

public class FunUtil {

    public static Fun fromString(final String fun) {
        return convertFun(new LegacyFunParser().parse(fun));
    }

    public static Fun convertFun(final LegacyFun legacyFun) {

        // A ping stops conversion here, giving a Fun with only service "PING" and every other
        // field at its default.
        if(legacyFun.isPing()){
            return new Fun().withService("PING");
        }

        Fun fun = new Fun();
        fun.setComponent(legacyFun.getProgramma());
        fun.setService(legacyFun.getFunzione());
        fun.setFunction(legacyFun.getMetodo());

        // Each legacy object index maps to one slot (0 to obj1 through 5 to obj6), with type going
        // to t, parameter to p and code to k; a null legacy object leaves that slot as the default
        // empty FunObject.
        if (legacyFun.getTelbetixObjs(0)!=null) {
            FunObject f1 = new FunObject();
            f1.setT(legacyFun.getTelbetixObjs(0).getType());
            f1.setP(legacyFun.getTelbetixObjs(0).getParameter());
            f1.setK(legacyFun.getTelbetixObjs(0).getCode());
            fun.setObj1(f1);
        }

        if (legacyFun.getTelbetixObjs(1)!=null) {
            FunObject f2 = new FunObject();
            f2.setT(legacyFun.getTelbetixObjs(1).getType());
            f2.setP(legacyFun.getTelbetixObjs(1).getParameter());
            f2.setK(legacyFun.getTelbetixObjs(1).getCode());
            fun.setObj2(f2);
        }

        if (legacyFun.getTelbetixObjs(2)!=null) {
            FunObject f3 = new FunObject();
            f3.setT(legacyFun.getTelbetixObjs(2).getType());
            f3.setP(legacyFun.getTelbetixObjs(2).getParameter());
            f3.setK(legacyFun.getTelbetixObjs(2).getCode());
            fun.setObj3(f3);
        }

        if (legacyFun.getTelbetixObjs(3)!=null) {
            FunObject f4 = new FunObject();
            f4.setT(legacyFun.getTelbetixObjs(3).getType());
            f4.setP(legacyFun.getTelbetixObjs(3).getParameter());
            f4.setK(legacyFun.getTelbetixObjs(3).getCode());
            fun.setObj4(f4);
        }

        if (legacyFun.getTelbetixObjs(4)!=null) {
            FunObject f5 = new FunObject();
            f5.setT(legacyFun.getTelbetixObjs(4).getType());
            f5.setP(legacyFun.getTelbetixObjs(4).getParameter());
            f5.setK(legacyFun.getTelbetixObjs(4).getCode());
            fun.setObj5(f5);
        }

        if (legacyFun.getTelbetixObjs(5)!=null) {
            FunObject f6 = new FunObject();
            f6.setT(legacyFun.getTelbetixObjs(5).getType());
            f6.setP(legacyFun.getTelbetixObjs(5).getParameter());
            f6.setK(legacyFun.getTelbetixObjs(5).getCode());
            fun.setObj6(f6);
        }

        // INPUT, P and NOTIFY are trimmed, while G, SG and SS are copied as they are; a null
        // legacy value leaves the Fun's "" default in place.
        if (legacyFun.getInput()!=null)
            fun.setINPUT(legacyFun.getInput().trim());
        if (legacyFun.getParametro() != null)
            fun.setP(legacyFun.getParametro().trim());
        if (legacyFun.getGraphicMode() != null)
            fun.setG(legacyFun.getGraphicMode());
        if (legacyFun.getNotify() != null)
            fun.setNOTIFY(legacyFun.getNotify().trim());
        if (legacyFun.getSetupGrafico() != null)
            fun.setSG(legacyFun.getSetupGrafico());
        if (legacyFun.getSetupSetup() != null)
            fun.setSS(legacyFun.getSetupSetup());

        return fun;
    }

}

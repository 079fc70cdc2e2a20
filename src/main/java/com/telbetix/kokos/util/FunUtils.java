/*
 * Turns a legacy fun, given as text or as a parsed LegacyFun, into a Fun. fromString moves object
 * codes longer than 15 characters into the input under a K-number reference and then hands the
 * result to convertFun, which copies the fields across. A ping becomes a Fun whose only field is
 * the PING service, which isPing detects.
 */
package com.telbetix.kokos.util;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunObject;
import com.telbetix.kokos.sdk.fun.LegacyFun;
import com.telbetix.kokos.sdk.fun.LegacyFunParser;
import com.telbetix.kokos.sdk.model.data.TelbetixObject;

public class FunUtils {
	
	public static boolean isPing(Fun fun) {
		if("PING".equals(fun.getService())) {
			return true;
		}
		return false;
	}
	
	public static Fun fromString(String fun) {
		LegacyFun funObj = new LegacyFunParser().parse(fun);
		int n = 0;
		for(TelbetixObject obj : funObj.getTelbetixObjs()) {
			// Example: if the second object's code has 20 characters, n is 1, so the input gains "
			// K2(<code>)" and the object keeps its type and parameter but its code becomes "[K2]".
			if(obj.getCode().length() > 15) {
				funObj.setInput(funObj.getInput() + " K" + (n+1) + "(" + obj.getCode() + ")");
				funObj.setTelbetixObjs(n, new TelbetixObject(obj.getType(), obj.getParameter(), "[K" + (n + 1) + "]"));
			}
			// n counts every object, replaced or not, so the K number is always the object's
			// 1-based position.
			n++;
		}
		return convertFun(funObj);
	}
	
	public static Fun convertFun(LegacyFun fun) {
		if(fun.isPing()) {
			return new Fun().withService("PING");
		}
		Fun newFun = new Fun();
		newFun.setComponent(fun.getProgramma());
		newFun.setService(fun.getFunzione());
		newFun.setFunction(fun.getMetodo());
		// Legacy positions 0 to 5 go to obj1 to obj6, each copying type, parameter and code; a
		// null position leaves its slot unset.
		if(fun.getTelbetixObjs(0) != null) {
			FunObject obj1 = new FunObject();
			obj1.setT(fun.getTelbetixObjs(0).getType());
			obj1.setP(fun.getTelbetixObjs(0).getParameter());
			obj1.setK(fun.getTelbetixObjs(0).getCode());
			newFun.setObj1(obj1);
		}
		if(fun.getTelbetixObjs(1) != null) {
			FunObject obj2 = new FunObject();
			obj2.setT(fun.getTelbetixObjs(1).getType());
			obj2.setP(fun.getTelbetixObjs(1).getParameter());
			obj2.setK(fun.getTelbetixObjs(1).getCode());
			newFun.setObj2(obj2);
		}
		if(fun.getTelbetixObjs(2) != null) {
			FunObject obj3 = new FunObject();
			obj3.setT(fun.getTelbetixObjs(2).getType());
			obj3.setP(fun.getTelbetixObjs(2).getParameter());
			obj3.setK(fun.getTelbetixObjs(2).getCode());
			newFun.setObj3(obj3);
		}
		if(fun.getTelbetixObjs(3) != null) {
			FunObject obj4 = new FunObject();
			obj4.setT(fun.getTelbetixObjs(3).getType());
			obj4.setP(fun.getTelbetixObjs(3).getParameter());
			obj4.setK(fun.getTelbetixObjs(3).getCode());
			newFun.setObj4(obj4);
		}
		if(fun.getTelbetixObjs(4) != null) {
			FunObject obj5 = new FunObject();
			obj5.setT(fun.getTelbetixObjs(4).getType());
			obj5.setP(fun.getTelbetixObjs(4).getParameter());
			obj5.setK(fun.getTelbetixObjs(4).getCode());
			newFun.setObj5(obj5);
		}
		if(fun.getTelbetixObjs(5) != null) {
			FunObject obj6 = new FunObject();
			obj6.setT(fun.getTelbetixObjs(5).getType());
			obj6.setP(fun.getTelbetixObjs(5).getParameter());
			obj6.setK(fun.getTelbetixObjs(5).getCode());
			newFun.setObj6(obj6);
		}
		// Input, parameter and notify are trimmed, the graphic mode and setup values are passed
		// unchanged, and a null source value skips its setter.
		if(fun.getInput() != null) newFun.setINPUT(fun.getInput().trim());
		if(fun.getParametro() != null) newFun.setP(fun.getParametro().trim());
		if(fun.getGraphicMode() != null) newFun.setG(fun.getGraphicMode());
		if(fun.getNotify() != null) newFun.setNOTIFY(fun.getNotify().trim());
		if(fun.getSetupGrafico() != null) newFun.setSG(fun.getSetupGrafico());
		return newFun;
	}
}

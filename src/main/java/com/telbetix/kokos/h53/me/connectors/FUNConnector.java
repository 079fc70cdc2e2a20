/*
 * Turns a FUN string into one that asks for XML, using the F(HTM;XML;) template with the original
 * as INPUT, and runs it through the execution context to return the raw data string. A FUN aimed
 * at the Bua3STAM_69 service is unwrapped, so the FUN held in its INPUT is the one that gets
 * wrapped.
 */
package com.telbetix.kokos.h53.me.connectors;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

import com.telbetix.kokos.h53.me.utils.Commons;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixRawData;
import com.telbetix.kokos.service.Bua3STAM_69;

public class FUNConnector {

    private final ExecutionContext context;
    private static final String funToGetXML = "F(HTM;XML;) INPUT(%s)";

    public FUNConnector(ExecutionContext context) {
        this.context = context;
    }

    private String read(String funString) {
        try {
            Fun fun = getFunToCall(funString);
            var data = Commons.executeFun(TelbetixRawData.class, fun, context);
            return data.getData();
        } catch (Exception e) {
            // Parsing and execution failures are rethrown unchecked, so callers of the public read
            // get no checked exceptions.
            throw new RuntimeException(e);
        }
    }

    public String read(UIFunInputStructure aFunInputStructure) {
        return read(aFunInputStructure.toString());
    }

    public static Fun getFunToCall(String funString) throws Exception {
        var fun = Fun.fromString(funString);

        // Example: for service Bua3STAM_69 with INPUT " F(A;B;C) ", the trimmed "F(A;B;C)" becomes
        // the template's INPUT. Any other service is wrapped whole through its toString.
        if (
            (fun.getService().equals(Bua3STAM_69.class.getSimpleName()))
        ) {
            // A blank INPUT is rejected, since there would be no inner FUN to wrap.
            if (fun.getINPUT().trim().isBlank()) {
                throw new IllegalArgumentException("Missing FUN specified in INPUT parameter");
            }

            return getFunToGetXML(fun.getINPUT().trim());
        }

        return getFunToGetXML(fun.toString());
    }

    private static Fun getFunToGetXML(String funString) {
        return Fun.fromString(String.format(funToGetXML, funString));
    }

}

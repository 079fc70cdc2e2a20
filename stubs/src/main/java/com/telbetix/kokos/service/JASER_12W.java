/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;

/**
 * Stand-in for the platform service JASER_12W, which answers the path of an object's image in the asset store
 * (the dispatcher's resources/dynamic and the print engine's cover images ask it): GET.PATH answers one node whose
 * value is "&lt;object 1 type, lower case&gt;/&lt;its code&gt; 1.png", and no node for an object without a code.
 */
public class JASER_12W extends KokosService {

    @ServiceMethod("GET.PATH")
    public void path(Fun fun, ExecutionContext context) throws Exception {
        if (!fun.getObj1().getK().isBlank()) {
            String path = fun.getObj1().getT().toLowerCase() + "/" + fun.getObj1().getK() + " 1.png";
            writeDataNode(TelbetixDataNodeBuilder.builder().value(path).build(), false);
        }
    }
}

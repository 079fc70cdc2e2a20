package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;

/**
 * Stands in, in the tests, for the platform service that answers the path of an object's image in the asset store:
 * it knows the images of objects of type IMG ("img/&lt;code&gt; 1.png") and no other, whose tree has no nodes.
 */
public class JASER_12W extends DISP_TEST_SVC {

    @ServiceMethod("GET.PATH")
    public void path(Fun fun, ExecutionContext context) throws Exception {
        if ("IMG".equals(fun.getObj1().getT())) {
            node("", "img/" + fun.getObj1().getK() + " 1.png");
        }
    }
}

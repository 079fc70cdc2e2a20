package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;

/**
 * The asset service of the dispatcher tests: GET.PATH answers "img/&lt;code&gt; 1.png", and
 * nothing for the code NONE.
 */
public class JASER_12W extends DISP_TEST_SVC {

    @ServiceMethod("GET.PATH")
    public void path(Fun fun, ExecutionContext context) throws Exception {
        if (!"NONE".equals(fun.getObj1().getK())) {
            node("", "img/" + fun.getObj1().getK() + " 1.png");
        }
    }
}

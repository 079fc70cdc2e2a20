package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixVariable;

/**
 * The session service of the dispatcher tests' app with custom authentication, run on the micro
 * executor: *SESSION answers the variable SESSION_USER, the caller's name.
 */
public class WE_110_04 extends KokosService {

    @ServiceMethod("*SESSION")
    public void session(Fun fun, ExecutionContext context) {
        TelbetixVariable user = new TelbetixVariable();
        user.setName("SESSION_USER");
        user.setValue(context.getUser().getUsername());
        writeVariable(user);
    }
}

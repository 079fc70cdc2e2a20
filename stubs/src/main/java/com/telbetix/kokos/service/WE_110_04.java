/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixVariable;

/**
 * Stand-in for the platform's session service WE_110_04, which the dispatcher calls for the v3 session of an app
 * with customAuthentication enabled: *SESSION answers the session variables of the caller, here SESSION_USER, the
 * caller's user name.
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

package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;

/**
 * Stands in, in the tests, for the platform service that answers the path of an object's image in the asset store:
 * it knows no image, so its tree has no nodes.
 */
public class JASER_12W extends KokosService {

    @ServiceMethod("GET.PATH")
    public void path(Fun fun, ExecutionContext context) {
    }
}

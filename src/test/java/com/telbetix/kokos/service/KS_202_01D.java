package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The service LOA37_250A and MU_250_05C write their record with (F(EXB;KS_202_01D;IMP.DAT)); no
 * part holds it, so the tests use this one, which keeps each FUN it gets.
 */
public class KS_202_01D extends KokosService {

    public static final List<Fun> RECEIVED = new CopyOnWriteArrayList<>();

    @ServiceMethod("IMP.DAT")
    public void importData(Fun fun, ExecutionContext context) {
        RECEIVED.add(fun);
    }
}

package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.FunStatus;
import com.telbetix.kokos.sdk.util.batch.BatchUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This implementation of KokosService is intended for RPG based services.
 * The signature of the execute methos allows the definition of service
 * calling other ones.
 */
public abstract class KokosFallbackService extends KokosService {

    /**
     * Method called by the framework
     * @param fun
     * @param programCaller
     * @throws Throwable
     */
    @Override
    public void execute(Fun fun, ProgramCaller programCaller) throws Throwable {
        // The fields are set before the abstract execute runs, so subclasses can use
        // programCaller, printer and out from inside it.
        this.programCaller = programCaller;
        this.printer = programCaller.getTelbetixDataStructurePrinter();
        this.out = programCaller.getOut();
        ExecutionContext context = programCaller.getExecutionContext();
        // Track the fun as running
        String meId = MicroExecutorBaseConfiguration.getInstance().getMicroExecutorId();
        // RUNNING is tracked before invocation; COMPLETED is tracked only if the call returns, and
        // FAILED only on InvocationTargetException.
        BatchUtils.getTrackingDAO(context).trackFun(meId, context, fun, FunStatus.RUNNING, null);
        Class[] parameters = {Fun.class, ExecutionContext.class};
        try {
            // The overload is resolved on the runtime class, so the subclass implementation is the
            // one invoked.
            Method method = this.getClass().getMethod("execute", parameters);
            method.invoke(this, fun,context);
        } catch(InvocationTargetException ite) {
            // Track the failure and rethrow the original cause
            BatchUtils.getTrackingDAO(context).trackFun(meId, context, fun, FunStatus.FAILED, ite);
            // Rethrowing the cause makes callers see the service's own exception rather than the
            // reflection wrapper.
            throw ite.getCause();
        }
        // Track the fun as completed
        BatchUtils.getTrackingDAO(context).trackFun(meId, context, fun, FunStatus.COMPLETED, null);
    }

    /**
     * This method will be overwritten by services implementations
     * @param fun
     * @param context
     * @throws Exception
     */
    abstract public void execute(Fun fun, ExecutionContext context) throws Exception;

}

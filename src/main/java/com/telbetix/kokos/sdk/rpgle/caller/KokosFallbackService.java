/*
 * Runs a service through its subclass's execute(Fun, ExecutionContext) and records progress around
 * the call: RUNNING before, then COMPLETED on success or FAILED with the thrown error. The outer
 * execute first stores the caller's state, then finds the abstract overload by reflection.
 */
package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.FunStatus;
import com.telbetix.kokos.sdk.util.batch.BatchUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class KokosFallbackService extends KokosService {
  
  @Override
  public void execute(Fun fun, ProgramCaller programCaller) throws Throwable {

    this.programCaller = programCaller;
    this.printer = programCaller.getTelbetixDataStructurePrinter();
    this.out = programCaller.getOut();
    ExecutionContext context = programCaller.getExecutionContext();

    // Save Fun execution tracking info
    String meId = MicroExecutorBaseConfiguration.getInstance().getMicroExecutorId();
    BatchUtils.getTrackingDAO(context).trackFun(meId, context, fun, FunStatus.RUNNING, null);

    // Reflection to call the implementation of execute method
    Class<?>[] parameters = new Class<?>[]{Fun.class, ExecutionContext.class};
    try {
      Method method = this.getClass().getMethod("execute", parameters);
      method.invoke(this, fun, context);
    } catch (InvocationTargetException e) {
      // Update Fun execution tracking info, because of error
      BatchUtils.getTrackingDAO(context).trackFun(meId, context, fun, FunStatus.FAILED, e);
      // Unwraps the reflection wrapper so callers see the subclass's own exception; the COMPLETED
      // record is then skipped.
      throw e.getCause();
    }

    // Update Fun execution tracking info, when completed successfully
    BatchUtils.getTrackingDAO(context).trackFun(meId, context, fun, FunStatus.COMPLETED, null);

  }

  /**
   * Subclasses do their work here; it must stay public because getMethod finds only public
   * methods.
   */
  public abstract void execute(Fun fun, ExecutionContext context) throws Exception;
  
}

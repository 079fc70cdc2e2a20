/*
 * Supplies the two variable lookups that ITelbetixVariableManager requires by forwarding each
 * call, with its arguments unchanged, to the variable callback held by the KokosScpConfiguration
 * singleton.
 */
package com.telbetix.kokos.dsl.config;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.variable.ITelbetixVariableManager;

import java.util.Map;

/** Delegates variable resolution of {@link ITelbetixVariableManager} to the configured variable callback. */
public class TelbetixVariableManager extends ITelbetixVariableManager {

  public TelbetixVariableManager(Fun fun, ExecutionContext context) {
    super(fun, context);
  }

  @Override
  public Map<String, String> resolveFromEntityOav(
      ExecutionContext context, String type, String parameter, String code, String oavId)
      throws Exception {
    // The callback is fetched anew on each call, so whichever one is configured at lookup time is
    // used, and its exceptions propagate unchanged.
    return KokosScpConfiguration.getInstance()
        .getVariableCallback()
        .resolveFromEntityOav(context, type, parameter, code, oavId);
  }

  @Override
  public String resolveFromCache(ExecutionContext context, String variableName) throws Exception {
    return KokosScpConfiguration.getInstance().getVariableCallback().resolveFromCache(context, variableName);
  }
}

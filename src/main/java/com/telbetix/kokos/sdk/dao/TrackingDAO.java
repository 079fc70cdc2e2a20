/*
 * Contract for recording batch Fun status and progress, with probe telling whether an
 * implementation can currently be used.
 */
package com.telbetix.kokos.sdk.dao;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.FunStatus;

public interface TrackingDAO {

  void trackFun(String meId, ExecutionContext context, Fun fun, FunStatus status, Throwable exception);

  void trackProgress(ExecutionContext context, int progress);

  boolean probe(ExecutionContext context);

}

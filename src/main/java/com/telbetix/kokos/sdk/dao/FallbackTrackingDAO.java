/*
 * Stands in for persistent tracking by writing batch status and progress to the log at warn level.
 * Like the Mongo-backed tracker, it ignores contexts that are not batches.
 */
package com.telbetix.kokos.sdk.dao;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.FunStatus;
import com.telbetix.kokos.sdk.util.batch.BatchUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fallback tracking of Fun execution progress. Only logs the tracked data, without persisting it.
 * It is always available.
 */
public class FallbackTrackingDAO implements TrackingDAO {
  private static final Logger LOGGER = LoggerFactory.getLogger(FallbackTrackingDAO.class.getName());

  @Override
  public void trackFun(String meId, ExecutionContext context, Fun fun, FunStatus status, Throwable exception) {
    if (BatchUtils.isBatch(context)) {
      LOGGER.warn("Fallback tracking: Fun {} status = {}, ME = {}, jobId = {}", fun.toString(), status.toString(), meId,
          context.getBatchContext().getBatchJobId());
      // The stack trace is logged only for failures that carry an exception.
      if (status == FunStatus.FAILED && exception != null) {
        LOGGER.warn("Exception: ", exception);
      }
    }
  }

  @Override
  public void trackProgress(ExecutionContext context, int progress) {
    if (BatchUtils.isBatch(context)) {
      // Progress is only logged; nothing is kept in memory.
      LOGGER.warn("Fallback tracking: progress updated to {}% for job {}", progress, context.getBatchContext().getBatchJobId());
    }
  }

  @Override
  public boolean probe(ExecutionContext context) {
    // Returns true without checking anything, so this tracker can always be selected.
    LOGGER.info("FallbackTrackingDAO is always available (but does not persist data).");
    return true;
  }
}

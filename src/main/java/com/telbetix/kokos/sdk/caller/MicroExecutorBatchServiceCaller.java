/*
 * Uses the parent's HTTP dispatch unchanged but sends it to the batch-execution endpoint.
 */
package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.model.ApiVersion;

public class MicroExecutorBatchServiceCaller extends MicroExecutorServiceCaller {

  private static final String EXECUTE_BATCH_FUN_V1 = "/api/v1/executeBatchFun";
  private static final String EXECUTE_BATCH_FUN_V2 = "/api/v2/executeBatchFun";

  /**
   * Defaults to V2, unlike the parent's V1 default.
   */
  public MicroExecutorBatchServiceCaller() {
    this(ApiVersion.V2);
  }

  public MicroExecutorBatchServiceCaller(ApiVersion version) {
    super(version);
    // Overwrites the path that the parent constructor just set; as in the parent, any non-V1
    // version selects V2.
    path = (version.equals(ApiVersion.V1)
        ? EXECUTE_BATCH_FUN_V1
        : EXECUTE_BATCH_FUN_V2);
  }

}

package com.telbetix.kokos.service.j9;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;

/**
 * Reads and writes the physical (J9) files of one repository, named by FUNs of the form
 * "F(EXB;KS_199_03F;GET|PUT) 1(J9;;&lt;J9 code&gt;)".
 */
public abstract class AbstractJ9OperationsService {

    /** The content of the file that obj1 names. */
    public abstract byte[] downloadFile(ExecutionContext context, Fun fun) throws Exception;

    /** Writes the content to the file that obj1 names, replacing it. */
    public abstract void uploadFile(ExecutionContext context, Fun fun, byte[] content) throws Exception;
}
